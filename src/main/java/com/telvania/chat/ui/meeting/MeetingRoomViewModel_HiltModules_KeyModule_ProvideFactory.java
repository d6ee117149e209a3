/*
 * Wraps the constant true from MeetingRoomViewModel_HiltModules.KeyModule as a Dagger Factory of
 * Boolean. get boxes the static provide result, and create returns a single shared instance.
 */
package com.telvania.chat.ui.meeting;

import dagger.internal.Factory;

public final class MeetingRoomViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static MeetingRoomViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return MeetingRoomViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Loaded only when create first runs, so the one instance is made lazily and safely across
   * threads.
   */
  private static final class InstanceHolder {
    private static final MeetingRoomViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new MeetingRoomViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}

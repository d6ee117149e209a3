/*
 * Exposes the constant true from MeetingDirectoryViewModel_HiltModules.KeyModule as a Dagger
 * Factory. get boxes the static provide result, and create returns one shared instance.
 */
package com.telvania.chat.ui.meeting;

import dagger.internal.Factory;

public final class MeetingDirectoryViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static MeetingDirectoryViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return MeetingDirectoryViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class is initialised only on first use of create, giving lazy, thread-safe creation
   * of the single instance.
   */
  private static final class InstanceHolder {
    private static final MeetingDirectoryViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new MeetingDirectoryViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}

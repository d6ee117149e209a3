/*
 * Presents the constant true from MomentsViewModel_HiltModules.KeyModule as a Dagger Factory of
 * Boolean. get boxes the static provide result, and create returns one shared instance.
 */
package com.telvania.chat.ui.moments;

import dagger.internal.Factory;

public final class MomentsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static MomentsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return MomentsViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Class initialisation of this holder creates the instance lazily on the first call to create.
   */
  private static final class InstanceHolder {
    private static final MomentsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new MomentsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}

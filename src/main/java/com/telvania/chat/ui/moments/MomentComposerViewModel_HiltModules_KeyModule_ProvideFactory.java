/*
 * Turns the constant true from MomentComposerViewModel_HiltModules.KeyModule into a Dagger Factory
 * of Boolean. get boxes the static provide result, and create hands back one shared instance.
 */
package com.telvania.chat.ui.moments;

import dagger.internal.Factory;

public final class MomentComposerViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static MomentComposerViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return MomentComposerViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The nested holder defers creating that instance until create is first called, with class
   * initialisation keeping it thread-safe.
   */
  private static final class InstanceHolder {
    private static final MomentComposerViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new MomentComposerViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}

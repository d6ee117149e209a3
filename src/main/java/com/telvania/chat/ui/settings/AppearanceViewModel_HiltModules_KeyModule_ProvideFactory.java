/*
 * Supplies the true marker from AppearanceViewModel_HiltModules.KeyModule as a Factory<Boolean>,
 * shared as one instance.
 */
package com.telvania.chat.ui.settings;

import dagger.internal.Factory;

public final class AppearanceViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static AppearanceViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return AppearanceViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Holder idiom: the JVM creates INSTANCE on first access to this nested class, so create stays
   * lazy without locking.
   */
  private static final class InstanceHolder {
    private static final AppearanceViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AppearanceViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}

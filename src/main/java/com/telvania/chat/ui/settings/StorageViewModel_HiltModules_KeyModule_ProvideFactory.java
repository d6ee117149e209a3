/*
 * Wraps StorageViewModel_HiltModules.KeyModule.provide as a Factory<Boolean>, returning the same
 * instance from every create call.
 */
package com.telvania.chat.ui.settings;

import dagger.internal.Factory;

public final class StorageViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static StorageViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return StorageViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Lazy holder: INSTANCE is built once, when the JVM first initializes this class during create.
   */
  private static final class InstanceHolder {
    private static final StorageViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new StorageViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}

/*
 * Serves JoinGroupViewModel's KeyModule flag, which is always true, from one shared factory.
 */
package com.telvania.chat.ui.groups;

import dagger.internal.Factory;

public final class JoinGroupViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // Delegates to the static provide(), boxing its boolean for Factory<Boolean>.
    return provide();
  }

  public static JoinGroupViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return JoinGroupViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Lazily created when create() first reads it.
   */
  private static final class InstanceHolder {
    private static final JoinGroupViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new JoinGroupViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}

/*
 * Exposes the PrivacySecurityViewModel key marker through a single shared Factory<Boolean> whose
 * get boxes the value from KeyModule.provide.
 */
package com.telvania.chat.ui.settings;

import dagger.internal.Factory;

public final class PrivacySecurityViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static PrivacySecurityViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PrivacySecurityViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The nested holder class defers building INSTANCE until create first runs, relying on class
   * initialization for one-time creation.
   */
  private static final class InstanceHolder {
    private static final PrivacySecurityViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PrivacySecurityViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}

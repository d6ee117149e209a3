/*
 * Supplies KeyModule's Boolean entry, which is always true. create returns one shared instance
 * kept in a nested holder class, which is only initialised when create is first called.
 */
package com.telvania.chat.call;

import dagger.internal.Factory;

public final class CallViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static CallViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return CallViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final CallViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new CallViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}

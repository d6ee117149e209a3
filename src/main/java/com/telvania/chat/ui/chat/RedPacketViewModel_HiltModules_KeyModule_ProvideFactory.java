/*
 * Supplies the constant true from RedPacketViewModel's KeyModule through a single shared factory
 * object.
 */
package com.telvania.chat.ui.chat;

import dagger.internal.Factory;

public final class RedPacketViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // The boolean is boxed to Boolean here to fit Factory<Boolean>.
    return provide();
  }

  public static RedPacketViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return RedPacketViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Holder class delays creating the instance until create() first reads it.
   */
  private static final class InstanceHolder {
    private static final RedPacketViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new RedPacketViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}

/*
 * Creates VoiceMessageController objects by calling the constructor with a Context from the
 * provider; this factory keeps no instance, so each get builds a new controller.
 */
package com.telvania.chat.media;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class VoiceMessageController_Factory implements Factory<VoiceMessageController> {
  private final Provider<Context> contextProvider;

  public VoiceMessageController_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public VoiceMessageController get() {
    return newInstance(contextProvider.get());
  }

  public static VoiceMessageController_Factory create(Provider<Context> contextProvider) {
    return new VoiceMessageController_Factory(contextProvider);
  }

  /**
   * Static, so a caller that already holds a Context can build a controller without a factory
   * instance.
   */
  public static VoiceMessageController newInstance(Context context) {
    return new VoiceMessageController(context);
  }
}

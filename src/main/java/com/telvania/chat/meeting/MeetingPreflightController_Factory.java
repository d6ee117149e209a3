/*
 * Creates MeetingPreflightController objects from a Context taken from the provider on each get.
 */
package com.telvania.chat.meeting;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MeetingPreflightController_Factory implements Factory<MeetingPreflightController> {
  private final Provider<Context> contextProvider;

  public MeetingPreflightController_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public MeetingPreflightController get() {
    // This factory stores only the provider, so every call returns a separate controller.
    return newInstance(contextProvider.get());
  }

  public static MeetingPreflightController_Factory create(Provider<Context> contextProvider) {
    return new MeetingPreflightController_Factory(contextProvider);
  }

  /**
   * Static entry point for callers that already have a Context.
   */
  public static MeetingPreflightController newInstance(Context context) {
    return new MeetingPreflightController(context);
  }
}

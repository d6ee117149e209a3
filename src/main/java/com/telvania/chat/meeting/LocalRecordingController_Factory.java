/*
 * Creates LocalRecordingController objects from a Context; MeetingManager and
 * ScreenRecordingService both receive this controller type through their own providers.
 */
package com.telvania.chat.meeting;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LocalRecordingController_Factory implements Factory<LocalRecordingController> {
  private final Provider<Context> contextProvider;

  public LocalRecordingController_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public LocalRecordingController get() {
    // No instance is kept here, so whether those two users share a controller depends on the
    // provider's scope.
    return newInstance(contextProvider.get());
  }

  public static LocalRecordingController_Factory create(Provider<Context> contextProvider) {
    return new LocalRecordingController_Factory(contextProvider);
  }

  public static LocalRecordingController newInstance(Context context) {
    return new LocalRecordingController(context);
  }
}

/*
 * Fills the controller field of an existing ScreenRecordingService with a LocalRecordingController
 * taken from its provider.
 */
package com.telvania.chat.meeting;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ScreenRecordingService_MembersInjector implements MembersInjector<ScreenRecordingService> {
  private final Provider<LocalRecordingController> controllerProvider;

  public ScreenRecordingService_MembersInjector(
      Provider<LocalRecordingController> controllerProvider) {
    this.controllerProvider = controllerProvider;
  }

  public static MembersInjector<ScreenRecordingService> create(
      Provider<LocalRecordingController> controllerProvider) {
    return new ScreenRecordingService_MembersInjector(controllerProvider);
  }

  @Override
  public void injectMembers(ScreenRecordingService instance) {
    // This must run before the service uses controller; until then the field keeps whatever value
    // it held before.
    injectController(instance, controllerProvider.get());
  }

  public static void injectController(ScreenRecordingService instance,
      LocalRecordingController controller) {
    // Writes the field directly, so controller must be accessible from this package and cannot be
    // private.
    instance.controller = controller;
  }
}

/*
 * Declares the method that injects dependencies into a ScreenRecordingService instance.
 */
package com.telvania.chat.meeting;

public interface ScreenRecordingService_GeneratedInjector {
  void injectScreenRecordingService(ScreenRecordingService screenRecordingService);
}

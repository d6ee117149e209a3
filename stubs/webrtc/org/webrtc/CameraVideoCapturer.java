// Stand-in for WebRTC's CameraVideoCapturer (org.webrtc): starts, stops and switches between the
// enumerator's cameras, and tells its source's observer when capture starts and stops.
package org.webrtc;

import android.content.Context;

public class CameraVideoCapturer {
  public interface CameraEventsHandler {}

  public interface CameraSwitchHandler {
    void onCameraSwitchDone(boolean isFrontCamera);

    void onCameraSwitchError(String errorDescription);
  }

  private boolean frontFacing;
  private CapturerObserver observer;
  private boolean capturing;
  private boolean disposed;

  CameraVideoCapturer(boolean frontFacing) {
    this.frontFacing = frontFacing;
  }

  public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
    this.observer = observer;
  }

  public boolean isScreencast() {
    return false;
  }

  /**
   * Reports a start at once on the caller's thread and sends no frames, while WebRTC opens the
   * camera and reports from its camera thread.
   */
  public void startCapture(int width, int height, int framerate) {
    if (disposed || observer == null) throw new IllegalStateException("capturer is not initialized");
    capturing = true;
    observer.onCapturerStarted(true);
  }

  public void stopCapture() {
    if (!capturing) return;
    capturing = false;
    observer.onCapturerStopped();
  }

  public void switchCamera(CameraSwitchHandler handler) {
    if (!capturing) {
      if (handler != null) handler.onCameraSwitchError("Camera switch while not capturing");
      return;
    }
    frontFacing = !frontFacing;
    if (handler != null) handler.onCameraSwitchDone(frontFacing);
  }

  public void dispose() {
    stopCapture();
    disposed = true;
  }
}

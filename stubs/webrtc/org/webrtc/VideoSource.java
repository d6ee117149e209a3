// Stand-in for WebRTC's VideoSource (org.webrtc): knows whether its capturer runs and the output
// format it is adapted to.
package org.webrtc;

public class VideoSource {
  boolean capturing;
  int outputFps = 30;
  private final CapturerObserver capturerObserver = new CapturerObserver() {
    @Override
    public void onCapturerStarted(boolean success) {
      capturing = success;
    }

    @Override
    public void onCapturerStopped() {
      capturing = false;
    }
  };

  VideoSource() {}

  public CapturerObserver getCapturerObserver() {
    return capturerObserver;
  }

  public void adaptOutputFormat(int width, int height, int fps) {
    outputFps = fps;
  }

  public void dispose() {
    capturing = false;
  }
}

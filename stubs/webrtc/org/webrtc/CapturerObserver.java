// Stand-in for WebRTC's CapturerObserver (org.webrtc): a capturer reports start and stop to its source.
package org.webrtc;

public interface CapturerObserver {
  void onCapturerStarted(boolean success);

  void onCapturerStopped();
}

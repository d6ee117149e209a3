// Stand-in for WebRTC's RtpReceiver (org.webrtc).
package org.webrtc;

public class RtpReceiver {
  private final MediaStreamTrack track;

  RtpReceiver(MediaStreamTrack track) {
    this.track = track;
  }

  public MediaStreamTrack track() {
    return track;
  }
}

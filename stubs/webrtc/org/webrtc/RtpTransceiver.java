// Stand-in for WebRTC's RtpTransceiver (org.webrtc).
package org.webrtc;

/**
 * Holds only a receiver; WebRTC's transceiver also has a sender.
 */
public class RtpTransceiver {
  private final RtpReceiver receiver;

  RtpTransceiver(RtpReceiver receiver) {
    this.receiver = receiver;
  }

  public RtpReceiver getReceiver() {
    return receiver;
  }
}

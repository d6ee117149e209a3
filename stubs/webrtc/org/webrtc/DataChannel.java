// Stand-in for WebRTC's DataChannel (org.webrtc): only named by the peer observer; calls open none.
package org.webrtc;

public class DataChannel {
  private DataChannel() {}
}

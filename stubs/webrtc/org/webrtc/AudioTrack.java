// Stand-in for WebRTC's AudioTrack (org.webrtc).
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
  AudioTrack(String id) {
    super(id);
  }
}

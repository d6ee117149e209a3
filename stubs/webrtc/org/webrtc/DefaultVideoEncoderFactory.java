// Stand-in for WebRTC's DefaultVideoEncoderFactory (org.webrtc).
package org.webrtc;

public class DefaultVideoEncoderFactory {
  public DefaultVideoEncoderFactory(
      EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {}
}

// Stand-in for WebRTC's RtpSender (org.webrtc): sends one track and keeps its parameters.
package org.webrtc;

public class RtpSender {
  final MediaStreamTrack track;
  final String streamId;
  Integer maxBitrateBps;

  RtpSender(MediaStreamTrack track, String streamId) {
    this.track = track;
    this.streamId = streamId;
  }

  public RtpParameters getParameters() {
    RtpParameters parameters = new RtpParameters();
    parameters.encodings.add(new RtpParameters.Encoding(maxBitrateBps));
    return parameters;
  }

  /** Like the engine, refuses parameters whose number of encodings differs from the sender's. */
  public boolean setParameters(RtpParameters parameters) {
    if (parameters.encodings.size() != 1) return false;
    maxBitrateBps = parameters.encodings.get(0).maxBitrateBps;
    return true;
  }
}

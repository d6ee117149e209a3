// Stand-in for WebRTC's RtpParameters (org.webrtc): a sender's encodings with their bitrate caps.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpParameters {
  public static class Encoding {
    public Integer maxBitrateBps;

    Encoding(Integer maxBitrateBps) {
      this.maxBitrateBps = maxBitrateBps;
    }
  }

  public final List<Encoding> encodings = new ArrayList<>();

  RtpParameters() {}
}

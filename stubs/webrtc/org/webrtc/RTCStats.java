// Stand-in for WebRTC's RTCStats (org.webrtc).
package org.webrtc;

import java.util.Map;

public class RTCStats {
  private final String type;
  private final String id;
  private final Map<String, Object> members;

  /**
   * Takes no timestamp, unlike WebRTC's RTCStats.
   */
  RTCStats(String type, String id, Map<String, Object> members) {
    this.type = type;
    this.id = id;
    this.members = members;
  }

  public String getType() {
    return type;
  }

  public String getId() {
    return id;
  }

  public Map<String, Object> getMembers() {
    return members;
  }
}

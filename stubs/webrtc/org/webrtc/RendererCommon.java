// Stand-in for WebRTC's RendererCommon (org.webrtc).
package org.webrtc;

public class RendererCommon {
  public interface RendererEvents {}

  public enum ScalingType { SCALE_ASPECT_FILL }
}

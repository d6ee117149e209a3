// Stand-in for WebRTC's SurfaceTextureHelper (org.webrtc): the camera's texture holder; no GL.
package org.webrtc;

public class SurfaceTextureHelper {
  private SurfaceTextureHelper() {}

  public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
    return new SurfaceTextureHelper();
  }

  public void dispose() {}
}

// Stand-in for WebRTC's SurfaceViewRenderer (org.webrtc): a SurfaceView that accepts init, scaling,
// mirroring and release; no frames reach it, so it draws nothing.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
  public SurfaceViewRenderer(Context context) {
    super(context);
  }

  public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {}

  public void setScalingType(RendererCommon.ScalingType scalingType) {}

  public void setMirror(boolean mirror) {}

  public void release() {}
}

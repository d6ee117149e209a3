// Stand-in for WebRTC's EglBase (org.webrtc): an EGL context shared by renderers and codecs; no GL.
package org.webrtc;

public class EglBase {
  public interface Context {}

  private final Context context = new Context() {};

  private EglBase() {}

  public static EglBase create() {
    return new EglBase();
  }

  public Context getEglBaseContext() {
    return context;
  }
}

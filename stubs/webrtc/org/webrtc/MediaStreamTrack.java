// Stand-in for WebRTC's MediaStreamTrack (org.webrtc): a track that keeps its id and enabled flag.
package org.webrtc;

public class MediaStreamTrack {
  private final String id;
  private boolean enabled = true;
  private boolean disposed;

  MediaStreamTrack(String id) {
    this.id = id;
  }

  public String id() {
    return id;
  }

  public boolean enabled() {
    return enabled && !disposed;
  }

  public boolean setEnabled(boolean enable) {
    if (disposed) throw new IllegalStateException("MediaStreamTrack has been disposed.");
    enabled = enable;
    return true;
  }

  public void dispose() {
    disposed = true;
  }
}

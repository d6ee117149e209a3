// Stand-in for WebRTC's VideoTrack (org.webrtc): keeps its sinks and, for a local track, its source.
package org.webrtc;

import java.util.LinkedHashSet;
import java.util.Set;

public class VideoTrack extends MediaStreamTrack {
  final VideoSource source;
  private final Set<VideoSink> sinks = new LinkedHashSet<>();

  VideoTrack(String id, VideoSource source) {
    super(id);
    this.source = source;
  }

  public void addSink(VideoSink sink) {
    if (sink == null) throw new IllegalArgumentException("The VideoSink is not allowed to be null");
    sinks.add(sink);
  }

  public void removeSink(VideoSink sink) {
    sinks.remove(sink);
  }

  @Override
  public void dispose() {
    sinks.clear();
    super.dispose();
  }
}

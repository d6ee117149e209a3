// Stand-in for WebRTC's PeerConnectionFactory (org.webrtc): initialized once per process, it builds
// the stand-in peer connections, sources and tracks.
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {
  private static volatile boolean initialized;

  public static class InitializationOptions {
    private InitializationOptions() {}

    public static Builder builder(Context applicationContext) {
      return new Builder();
    }

    public static class Builder {
      public InitializationOptions createInitializationOptions() {
        return new InitializationOptions();
      }
    }
  }

  public static class Builder {
    /**
     * The factory argument is ignored and returned unchanged in this stub, unlike WebRTC, which
     * builds its factory with it.
     */
    public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory videoEncoderFactory) {
      return this;
    }

    public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory videoDecoderFactory) {
      return this;
    }

    public PeerConnectionFactory createPeerConnectionFactory() {
      if (!initialized) {
        throw new IllegalStateException(
            "PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
      }
      return new PeerConnectionFactory();
    }
  }

  private PeerConnectionFactory() {}

  /**
   * Only sets the flag and ignores the options, unlike WebRTC, which also loads its native library
   * here.
   */
  public static void initialize(InitializationOptions options) {
    initialized = true;
  }

  public static Builder builder() {
    return new Builder();
  }

  public PeerConnection createPeerConnection(
      PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
    return new PeerConnection(rtcConfig, observer);
  }

  public AudioSource createAudioSource(MediaConstraints constraints) {
    return new AudioSource();
  }

  public AudioTrack createAudioTrack(String id, AudioSource source) {
    return new AudioTrack(id);
  }

  public VideoSource createVideoSource(boolean isScreencast) {
    return new VideoSource();
  }

  public VideoTrack createVideoTrack(String id, VideoSource source) {
    return new VideoTrack(id, source);
  }
}

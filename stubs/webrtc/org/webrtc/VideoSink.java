// Stand-in for WebRTC's VideoSink (org.webrtc): what a video track draws into. No frames flow here.
package org.webrtc;

public interface VideoSink {}

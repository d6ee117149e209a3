// Stand-in for WebRTC's PeerConnection (org.webrtc). No media and no network: it runs the
// offer/answer states on SDP text built from the tracks added, gathers one local candidate per ICE
// round once a local description is set, reports CONNECTED once both descriptions are set (and
// again once a renegotiation with new ICE credentials completes), and counts media while connected
// so that getStats reports counters that grow. The Observer is called on a signalling thread of its
// own, after the call that caused the change has returned, as WebRTC does; the SDP observers and the
// stats callback are called on the calling thread.
package org.webrtc;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;

public class PeerConnection {
  /**
   * These enums hold fewer constants than WebRTC's: no NONE or NOHOST transport policy, no
   * GATHER_ONCE, no pranswer signalling states, no NEW gathering state, no NEW, CHECKING or CLOSED
   * ICE state and no CONNECTING connection state.
   */
  public enum IceTransportsType { RELAY, ALL }

  public enum SdpSemantics { UNIFIED_PLAN }

  public enum ContinualGatheringPolicy { GATHER_CONTINUALLY }

  public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

  public enum IceGatheringState { GATHERING, COMPLETE }

  public enum IceConnectionState { CONNECTED, COMPLETED, DISCONNECTED, FAILED }

  public enum PeerConnectionState { NEW, CONNECTED, DISCONNECTED, FAILED, CLOSED }

  public interface Observer {
    void onSignalingChange(SignalingState newState);

    void onIceConnectionChange(IceConnectionState newState);

    void onIceConnectionReceivingChange(boolean receiving);

    void onIceGatheringChange(IceGatheringState newState);

    void onIceCandidate(IceCandidate candidate);

    void onIceCandidatesRemoved(IceCandidate[] candidates);

    void onAddStream(MediaStream stream);

    void onRemoveStream(MediaStream stream);

    void onDataChannel(DataChannel dataChannel);

    void onRenegotiationNeeded();

    default void onStandardizedIceConnectionChange(IceConnectionState newState) {}

    default void onConnectionChange(PeerConnectionState newState) {}

    default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}

    default void onTrack(RtpTransceiver transceiver) {}
  }

  public static class IceServer {
    public final List<String> urls;
    public final String username;
    public final String password;

    private IceServer(List<String> urls, String username, String password) {
      this.urls = urls;
      this.username = username;
      this.password = password;
    }

    public static Builder builder(List<String> urls) {
      return new Builder(urls);
    }

    public static class Builder {
      private final List<String> urls;
      private String username = "";
      private String password = "";

      private Builder(List<String> urls) {
        this.urls = urls;
      }

      public Builder setUsername(String username) {
        this.username = username;
        return this;
      }

      public Builder setPassword(String password) {
        this.password = password;
        return this;
      }

      public IceServer createIceServer() {
        return new IceServer(urls, username, password);
      }
    }
  }

  public static class RTCConfiguration {
    public List<IceServer> iceServers;
    public IceTransportsType iceTransportsType = IceTransportsType.ALL;
    public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
    public ContinualGatheringPolicy continualGatheringPolicy;

    public RTCConfiguration(List<IceServer> iceServers) {
      this.iceServers = iceServers;
    }
  }

  /** One m-line: what this side sends on it and what the other side sends. */
  private static final class Section {
    final String kind;
    String mid;
    RtpSender sender;
    MediaStreamTrack remoteTrack;
    boolean remoteSends;
    boolean remoteReceives = true;
    double sentBytes;
    double receivedBytes;

    Section(String kind) {
      this.kind = kind;
    }
  }

  private static final String CRLF = "\r\n";
  private static final double AUDIO_BPS = 32_000;
  private static final double VIDEO_BPS = 1_500_000;
  private static final double ROUND_TRIP_SECONDS = 0.04;
  private static final double JITTER_SECONDS = 0.002;

  private static final Executor SIGNALING_THREAD = Executors.newSingleThreadExecutor(task -> {
    Thread thread = new Thread(task, "signaling_thread");
    thread.setDaemon(true);
    return thread;
  });

  private final RTCConfiguration configuration;
  private final Observer observer;
  private final List<Section> sections = new ArrayList<>();
  private final List<String> localCandidates = new ArrayList<>();
  private final List<String> remoteCandidates = new ArrayList<>();
  private final long sessionId = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
  private int sdpVersion;
  private String iceUfrag = token();
  private String icePwd = token() + token() + token();
  private String gatheredUfrag;
  private String remoteUfrag;
  /** The local and remote ufrag that the connection was last reported on. */
  private String connectedUfrags;
  private SessionDescription localDescription;
  private SessionDescription remoteDescription;
  private SignalingState signalingState = SignalingState.STABLE;
  private PeerConnectionState connectionState = PeerConnectionState.NEW;
  private long countedUntilNanos = System.nanoTime();

  PeerConnection(RTCConfiguration configuration, Observer observer) {
    this.configuration = configuration;
    this.observer = observer;
  }

  /**
   * Unlike WebRTC, adding a track neither fires onRenegotiationNeeded nor fails on a closed
   * connection or a track already added.
   */
  public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
    String kind = track instanceof VideoTrack ? "video" : "audio";
    RtpSender sender = new RtpSender(track, streamIds.isEmpty() ? "-" : streamIds.get(0));
    Section section = null;
    for (Section candidate : sections) {
      if (candidate.kind.equals(kind) && candidate.sender == null) {
        section = candidate;
        break;
      }
    }
    if (section == null) sections.add(section = new Section(kind));
    section.sender = sender;
    return sender;
  }

  public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
    if (signalingState == SignalingState.CLOSED) {
      sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.");
      return;
    }
    if (constraints.isTrue("IceRestart")) {
      iceUfrag = token();
      icePwd = token() + token() + token();
    }
    if (constraints.isTrue("OfferToReceiveAudio") && !hasSection("audio")) sections.add(new Section("audio"));
    if (constraints.isTrue("OfferToReceiveVideo") && !hasSection("video")) sections.add(new Section("video"));
    int next = 0;
    for (Section section : sections) {
      while (section.mid == null && hasMid(String.valueOf(next))) next++;
      if (section.mid == null) section.mid = String.valueOf(next);
    }
    sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp(true)));
  }

  public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
    if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
      sdpObserver.onCreateFailure("CreateAnswer called in wrong state: " + signalingState);
      return;
    }
    sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp(false)));
  }

  public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
    SignalingState next = nextState(description.type, true);
    if (next == null) {
      sdpObserver.onSetFailure("Called in wrong state: " + signalingState);
      return;
    }
    localDescription = description;
    changeSignalingState(next);
    sdpObserver.onSetSuccess();
    gatherCandidates();
    connectIfNegotiated();
  }

  public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
    SignalingState next = nextState(description.type, false);
    if (next == null) {
      sdpObserver.onSetFailure("Called in wrong state: " + signalingState);
      return;
    }
    // Only the v=0 start is checked, and only the mid, direction, msid and ufrag lines are read;
    // WebRTC parses the whole SDP and rejects malformed or incomplete text.
    if (description.description == null || !description.description.startsWith("v=0")) {
      sdpObserver.onSetFailure("Failed to parse SessionDescription.");
      return;
    }
    String ufrag = null;
    for (String line : description.description.split("\r?\n")) {
      if (ufrag == null && line.startsWith("a=ice-ufrag:")) ufrag = line.substring(12).trim();
    }
    // An offer with new credentials restarts ICE: this side takes new ones too.
    if (description.type == SessionDescription.Type.OFFER && remoteUfrag != null && !remoteUfrag.equals(ufrag)) {
      iceUfrag = token();
      icePwd = token() + token() + token();
    }
    remoteUfrag = ufrag;
    List<Section> announced = applyRemote(description.description);
    remoteDescription = description;
    changeSignalingState(next);
    sdpObserver.onSetSuccess();
    for (Section section : announced) {
      RtpReceiver receiver = new RtpReceiver(section.remoteTrack);
      MediaStream stream = new MediaStream();
      if (section.remoteTrack instanceof VideoTrack) stream.videoTracks.add((VideoTrack) section.remoteTrack);
      notifyObserver(() -> observer.onAddTrack(receiver, new MediaStream[] {stream}));
      notifyObserver(() -> observer.onTrack(new RtpTransceiver(receiver)));
    }
    connectIfNegotiated();
  }

  public SessionDescription getRemoteDescription() {
    return remoteDescription;
  }

  /** Needs a remote description, like the engine; the candidate then shows in the stats. */
  public boolean addIceCandidate(IceCandidate candidate) {
    // The candidate text and its mid are stored without being parsed or matched to an m-line, so a
    // malformed candidate is accepted, unlike WebRTC.
    if (remoteDescription == null || signalingState == SignalingState.CLOSED) return false;
    remoteCandidates.add(candidate.sdp);
    return true;
  }

  public void getStats(RTCStatsCollectorCallback callback) {
    // The counters come from fixed rates (32 kbit/s audio, 1.5 Mbit/s video, capped by the
    // sender's maxBitrateBps) times the time connected, not from media sent. Loss is always 0,
    // round trip is 40 ms, jitter is 2 ms and received video runs at a steady 30 fps. WebRTC's
    // other report types, such as codec, are left out.
    count();
    boolean connected = connectionState == PeerConnectionState.CONNECTED;
    Map<String, RTCStats> stats = new LinkedHashMap<>();
    long totalSent = 0;
    long totalReceived = 0;
    for (int i = 0; i < sections.size(); i++) {
      Section section = sections.get(i);
      boolean video = section.kind.equals("video");
      int packetBytes = video ? 1200 : 80;
      if (section.sender != null) {
        long bytes = (long) section.sentBytes;
        Map<String, Object> members = media(section.kind, "bytesSent", bytes, "packetsSent", bytes / packetBytes);
        if (video) members.put("framesPerSecond", (double) sentFps(section.sender));
        put(stats, "outbound-rtp", "OT" + i, members);
        if (connected) {
          Map<String, Object> remote =
              media(section.kind, "packetsLost", 0, "roundTripTime", ROUND_TRIP_SECONDS);
          remote.put("jitter", JITTER_SECONDS);
          put(stats, "remote-inbound-rtp", "RI" + i, remote);
        }
        totalSent += bytes;
      }
      if (section.remoteTrack != null) {
        long bytes = (long) section.receivedBytes;
        Map<String, Object> members = media(section.kind, "bytesReceived", bytes, "packetsReceived", bytes / packetBytes);
        members.put("packetsLost", 0);
        members.put("jitter", JITTER_SECONDS);
        if (video) members.put("framesPerSecond", connected ? 30.0 : 0.0);
        put(stats, "inbound-rtp", "IT" + i, members);
        totalReceived += bytes;
      }
    }
    for (int i = 0; i < localCandidates.size(); i++) {
      put(stats, "local-candidate", "L" + i, candidate(localCandidates.get(i)));
    }
    for (int i = 0; i < remoteCandidates.size(); i++) {
      put(stats, "remote-candidate", "R" + i, candidate(remoteCandidates.get(i)));
    }
    Map<String, Object> transport = new LinkedHashMap<>();
    if (connected && !localCandidates.isEmpty() && !remoteCandidates.isEmpty()) {
      String localId = "L" + (localCandidates.size() - 1);
      Map<String, Object> pair = new LinkedHashMap<>();
      pair.put("localCandidateId", localId);
      pair.put("remoteCandidateId", "R0");
      pair.put("state", "succeeded");
      pair.put("nominated", true);
      pair.put("currentRoundTripTime", ROUND_TRIP_SECONDS);
      pair.put("bytesSent", totalSent);
      pair.put("bytesReceived", totalReceived);
      put(stats, "candidate-pair", "CP" + localId + "_R0", pair);
      transport.put("selectedCandidatePairId", "CP" + localId + "_R0");
    }
    put(stats, "transport", "T01", transport);
    callback.onStatsDelivered(new RTCStatsReport(stats));
  }

  public void close() {
    if (connectionState == PeerConnectionState.CLOSED) return;
    count();
    connectionState = PeerConnectionState.CLOSED;
    signalingState = SignalingState.CLOSED;
  }

  /**
   * WebRTC's dispose also disposes its senders, receivers and transceivers and frees the native
   * connection; here it only closes.
   */
  public void dispose() {
    close();
  }

  private SignalingState nextState(SessionDescription.Type type, boolean local) {
    if (type == SessionDescription.Type.OFFER) {
      SignalingState own = local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
      return signalingState == SignalingState.STABLE || signalingState == own ? own : null;
    }
    SignalingState offered = local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
    return signalingState == offered ? SignalingState.STABLE : null;
  }

  private void changeSignalingState(SignalingState next) {
    if (next == signalingState) return;
    signalingState = next;
    notifyObserver(() -> observer.onSignalingChange(next));
  }

  /** Matches the remote m-lines to ours by mid, then by kind; returns the lines that bring a new remote track. */
  private List<Section> applyRemote(String sdp) {
    List<Section> announced = new ArrayList<>();
    String kind = null;
    String mid = null;
    String direction = "sendrecv";
    String trackId = null;
    int index = 0;
    for (String line : (sdp + CRLF + "m=").split("\r?\n")) {
      if (line.startsWith("m=")) {
        if (kind != null && (kind.equals("audio") || kind.equals("video"))) {
          Section section = ownSection(kind, mid != null ? mid : String.valueOf(index));
          section.remoteSends = direction.equals("sendrecv") || direction.equals("sendonly");
          section.remoteReceives = direction.equals("sendrecv") || direction.equals("recvonly");
          if (section.remoteSends && section.remoteTrack == null) {
            String id = trackId != null ? trackId : "remote-" + section.kind + section.mid;
            section.remoteTrack = kind.equals("video") ? new VideoTrack(id, null) : new AudioTrack(id);
            announced.add(section);
          }
        }
        if (kind != null) index++;
        kind = line.length() > 2 ? line.substring(2).split(" ")[0] : null;
        mid = null;
        direction = "sendrecv";
        trackId = null;
      } else if (line.startsWith("a=mid:")) {
        mid = line.substring(6).trim();
      } else if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
        direction = line.substring(2);
      } else if (line.startsWith("a=msid:")) {
        String[] parts = line.substring(7).trim().split(" ");
        if (parts.length > 1) trackId = parts[1];
      }
    }
    return announced;
  }

  private Section ownSection(String kind, String mid) {
    for (Section section : sections) if (mid.equals(section.mid)) return section;
    for (Section section : sections) {
      if (section.mid == null && section.kind.equals(kind)) {
        section.mid = mid;
        return section;
      }
    }
    Section section = new Section(kind);
    section.mid = mid;
    sections.add(section);
    return section;
  }

  /**
   * The text built here has no a=fingerprint, rtcp-mux or codec parameter lines, so it is meant
   * for this stub's own parser; a real WebRTC endpoint needs the fingerprint for DTLS and would
   * reject it.
   */
  private String sdp(boolean offer) {
    StringBuilder bundle = new StringBuilder("a=group:BUNDLE");
    StringBuilder media = new StringBuilder();
    for (Section section : sections) {
      if (section.mid == null) continue;
      bundle.append(' ').append(section.mid);
      boolean send = section.sender != null && (offer || section.remoteReceives);
      boolean receive = offer || section.remoteSends;
      boolean audio = section.kind.equals("audio");
      String payload = audio ? "111" : "96";
      media.append("m=").append(section.kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(payload).append(CRLF)
          .append("c=IN IP4 0.0.0.0").append(CRLF)
          .append("a=ice-ufrag:").append(iceUfrag).append(CRLF)
          .append("a=ice-pwd:").append(icePwd).append(CRLF)
          .append("a=setup:").append(offer ? "actpass" : "active").append(CRLF)
          .append("a=mid:").append(section.mid).append(CRLF)
          .append(send && receive ? "a=sendrecv" : send ? "a=sendonly" : receive ? "a=recvonly" : "a=inactive").append(CRLF);
      if (send) {
        media.append("a=msid:").append(section.sender.streamId).append(' ').append(section.sender.track.id()).append(CRLF);
      }
      media.append("a=rtpmap:").append(payload).append(audio ? " opus/48000/2" : " VP8/90000").append(CRLF);
    }
    return "v=0" + CRLF + "o=- " + sessionId + " " + (++sdpVersion) + " IN IP4 0.0.0.0" + CRLF
        + "s=-" + CRLF + "t=0 0" + CRLF + bundle + CRLF + media;
  }

  /** One candidate per ICE round: a host candidate, or with the relay policy a relay one when a TURN server is set. */
  private void gatherCandidates() {
    // No network and no STUN or TURN server is used: WebRTC gathers from each interface and
    // queries the configured servers, while here the lone candidate is made up on the loopback
    // address.
    if (iceUfrag.equals(gatheredUfrag)) return;
    gatheredUfrag = iceUfrag;
    notifyObserver(() -> observer.onIceGatheringChange(IceGatheringState.GATHERING));
    boolean relay = configuration.iceTransportsType == IceTransportsType.RELAY;
    boolean turn = false;
    for (IceServer server : configuration.iceServers) {
      for (String url : server.urls) turn |= url.startsWith("turn:") || url.startsWith("turns:");
    }
    String firstMid = null;
    for (Section section : sections) if (firstMid == null) firstMid = section.mid;
    String mid = firstMid;
    if (mid != null && (!relay || turn)) {
      String candidate = "candidate:" + (localCandidates.size() + 1) + " 1 udp " + (relay ? 41885695 : 2122260223)
          + " " + InetAddress.getLoopbackAddress().getHostAddress() + " " + (50000 + localCandidates.size())
          + " typ " + (relay ? "relay" : "host") + " generation 0 ufrag " + iceUfrag;
      localCandidates.add(candidate);
      notifyObserver(() -> observer.onIceCandidate(new IceCandidate(mid, 0, candidate)));
    }
    // COMPLETE is reported even under GATHER_CONTINUALLY, with which WebRTC keeps gathering and
    // does not report completion.
    notifyObserver(() -> observer.onIceGatheringChange(IceGatheringState.COMPLETE));
  }

  private void connectIfNegotiated() {
    // Connects once both descriptions are set, without any remote candidate and with no CHECKING
    // or CONNECTING step. WebRTC connects only after connectivity checks on exchanged candidates
    // pass, and may report DISCONNECTED or FAILED, which this stub never does.
    // onStandardizedIceConnectionChange is not called either.
    if (signalingState != SignalingState.STABLE || localDescription == null || remoteDescription == null) return;
    String ufrags = iceUfrag + " " + remoteUfrag;
    if (connectionState == PeerConnectionState.CONNECTED && !ufrags.equals(connectedUfrags)) {
      // The checks on the restarted credentials succeed: ICE reports the connection again.
      connectedUfrags = ufrags;
      notifyObserver(() -> observer.onIceConnectionChange(IceConnectionState.CONNECTED));
      return;
    }
    if (connectionState != PeerConnectionState.NEW) return;
    count();
    connectionState = PeerConnectionState.CONNECTED;
    connectedUfrags = ufrags;
    notifyObserver(() -> observer.onIceConnectionChange(IceConnectionState.CONNECTED));
    notifyObserver(() -> observer.onConnectionChange(PeerConnectionState.CONNECTED));
  }

  private void notifyObserver(Runnable callback) {
    SIGNALING_THREAD.execute(callback);
  }

  /** Adds the media sent and received since the last count while connected. */
  private void count() {
    long now = System.nanoTime();
    double seconds = (now - countedUntilNanos) / 1e9;
    countedUntilNanos = now;
    if (connectionState != PeerConnectionState.CONNECTED) return;
    for (Section section : sections) {
      boolean video = section.kind.equals("video");
      if (section.sender != null && section.sender.track.enabled()) {
        double bps = video ? (sentFps(section.sender) > 0 ? VIDEO_BPS : 0) : AUDIO_BPS;
        Integer cap = section.sender.maxBitrateBps;
        section.sentBytes += Math.min(bps, cap == null ? bps : cap) / 8 * seconds;
      }
      if (section.remoteTrack != null) section.receivedBytes += (video ? VIDEO_BPS : AUDIO_BPS) / 8 * seconds;
    }
  }

  private static int sentFps(RtpSender sender) {
    VideoSource source = ((VideoTrack) sender.track).source;
    return sender.track.enabled() && source != null && source.capturing ? source.outputFps : 0;
  }

  private boolean hasSection(String kind) {
    for (Section section : sections) if (section.kind.equals(kind)) return true;
    return false;
  }

  private boolean hasMid(String mid) {
    for (Section section : sections) if (mid.equals(section.mid)) return true;
    return false;
  }

  private static Map<String, Object> media(String kind, String key1, Object value1, String key2, Object value2) {
    Map<String, Object> members = new LinkedHashMap<>();
    members.put("kind", kind);
    members.put("mediaType", kind);
    members.put(key1, value1);
    members.put(key2, value2);
    return members;
  }

  private static Map<String, Object> candidate(String sdp) {
    String[] fields = sdp.split(" ");
    Map<String, Object> members = new LinkedHashMap<>();
    for (int i = 0; i + 1 < fields.length; i++) {
      if (fields[i].equals("typ")) members.put("candidateType", fields[i + 1]);
    }
    return members;
  }

  private static void put(Map<String, RTCStats> stats, String type, String id, Map<String, Object> members) {
    stats.put(id, new RTCStats(type, id, members));
  }

  private static String token() {
    return Long.toString(ThreadLocalRandom.current().nextLong(1L << 40, 1L << 41), 36);
  }
}

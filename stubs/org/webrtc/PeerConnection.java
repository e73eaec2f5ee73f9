// Stand-in for the Android WebRTC library's org.webrtc.PeerConnection: offer/answer, ICE and stats kept in Java (no media flows).
package org.webrtc;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;

/**
 * Unified-plan offer/answer over the kept transceivers; ICE gathers one loopback host candidate and
 * connects once both descriptions are applied and a remote candidate is known. Stats are counted
 * from the time each stream has been flowing; the system property {@code webrtc.stub.packetLoss}
 * (a fraction, default 0) is the loss of the simulated network.
 */
public class PeerConnection {
  public enum IceGatheringState {
    NEW,
    GATHERING,
    COMPLETE
  }

  public enum IceConnectionState {
    NEW,
    CHECKING,
    CONNECTED,
    COMPLETED,
    FAILED,
    DISCONNECTED,
    CLOSED
  }

  public enum PeerConnectionState {
    NEW,
    CONNECTING,
    CONNECTED,
    DISCONNECTED,
    FAILED,
    CLOSED
  }

  public enum SignalingState {
    STABLE,
    HAVE_LOCAL_OFFER,
    HAVE_LOCAL_PRANSWER,
    HAVE_REMOTE_OFFER,
    HAVE_REMOTE_PRANSWER,
    CLOSED
  }

  public enum SdpSemantics {
    PLAN_B,
    UNIFIED_PLAN
  }

  public interface Observer {
    void onSignalingChange(SignalingState newState);

    void onIceConnectionChange(IceConnectionState newState);

    default void onStandardizedIceConnectionChange(IceConnectionState newState) {}

    default void onConnectionChange(PeerConnectionState newState) {}

    void onIceConnectionReceivingChange(boolean receiving);

    void onIceGatheringChange(IceGatheringState newState);

    void onIceCandidate(IceCandidate candidate);

    void onIceCandidatesRemoved(IceCandidate[] candidates);

    void onAddStream(MediaStream stream);

    void onRemoveStream(MediaStream stream);

    void onDataChannel(DataChannel dataChannel);

    void onRenegotiationNeeded();

    default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}

    default void onRemoveTrack(RtpReceiver receiver) {}

    default void onTrack(RtpTransceiver transceiver) {}
  }

  public static class IceServer {
    public final List<String> urls;
    public final String username;
    public final String password;

    private IceServer(List<String> urls, String username, String password) {
      this.urls = Collections.unmodifiableList(new ArrayList<>(urls));
      this.username = username;
      this.password = password;
    }

    public static Builder builder(String uri) {
      return new Builder(Collections.singletonList(uri));
    }

    public static Builder builder(List<String> urls) {
      return new Builder(urls);
    }

    @Override
    public String toString() {
      return urls + " [" + username + ":" + password + "]";
    }

    public static class Builder {
      private final List<String> urls;
      private String username = "";
      private String password = "";

      private Builder(List<String> urls) {
        if (urls == null || urls.isEmpty()) throw new IllegalArgumentException("urls == null || urls.isEmpty(): " + urls);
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
    public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

    public RTCConfiguration(List<IceServer> iceServers) {
      this.iceServers = iceServers;
    }
  }

  private static final String TAG = "PeerConnection";
  private static final String DATA = "data";
  private static final SecureRandom RANDOM = new SecureRandom();

  private final PeerConnectionFactory factory;
  private final RTCConfiguration config;
  private volatile Observer observer;
  private final String cname = randomToken(16);
  private final String fingerprint = randomFingerprint();
  private final long sessionId = Math.abs(RANDOM.nextLong() >> 1);
  private final int localPort = 49152 + RANDOM.nextInt(16000);
  private long sdpVersion = 1;
  private String iceUfrag = randomToken(4);
  private String icePwd = randomToken(24);
  private String gatheredUfrag;

  private final List<RtpTransceiver> transceivers = new ArrayList<>();
  /** The m-sections in mid order: an RtpTransceiver, or DATA for the data channels' section. */
  private final List<Object> sections = new ArrayList<>();
  private final Map<RtpTransceiver, Integer> transceiverIndex = new HashMap<>();
  private final Set<RtpTransceiver> receiving = new LinkedHashSet<>();
  private final Map<String, MediaStream> remoteStreams = new HashMap<>();
  private final List<DataChannel> dataChannels = new ArrayList<>();
  private final List<IceCandidate> remoteCandidates = new ArrayList<>();
  private final Map<Long, Counter> counters = new HashMap<>();
  private String dataMid;
  private boolean remoteHasData;
  private int nextMid;
  private int nextDataChannelId;
  private long dataChannelsOpened;
  private long dataChannelsClosed;

  private SessionDescription localDescription;
  private SessionDescription remoteDescription;
  private SessionDescription stableLocal;
  private SessionDescription stableRemote;
  private SignalingState signalingState = SignalingState.STABLE;
  private IceConnectionState iceConnectionState = IceConnectionState.NEW;
  private PeerConnectionState connectionState = PeerConnectionState.NEW;
  private IceGatheringState iceGatheringState = IceGatheringState.NEW;
  private long connectedAtNanos;

  /**
   * The ICE servers are only logged. No STUN or TURN server is ever contacted, so unlike the
   * library this stub never gathers a server-reflexive or relay candidate.
   */
  PeerConnection(PeerConnectionFactory factory, RTCConfiguration config, Observer observer) {
    this.factory = factory;
    this.config = config;
    this.observer = observer;
    Logging.v(TAG, "created with ice servers " + config.iceServers);
  }

  // ---------------------------------------------------------------- public surface

  public synchronized SessionDescription getLocalDescription() {
    return localDescription;
  }

  public synchronized SessionDescription getRemoteDescription() {
    return remoteDescription;
  }

  public synchronized DataChannel createDataChannel(String label, DataChannel.Init init) {
    if (signalingState == SignalingState.CLOSED) return null;
    // A channel that is not negotiated takes the next value of a plain counter starting at 0. The
    // library assigns SCTP stream ids by DTLS role instead, even on one side and odd on the other.
    int id = init.negotiated && init.id >= 0 ? init.id : nextDataChannelId++;
    DataChannel channel = new DataChannel(label, id, init.protocol, factory.signalingThread);
    dataChannels.add(channel);
    if (dataMid == null) {
      post(o -> o.onRenegotiationNeeded());
    } else if (isConnected() && remoteHasData) {
      // Opening is only a state change and a count. No SCTP association or DCEP handshake takes
      // place, so a channel created after the connection is up is open at once.
      openChannel(channel);
    }
    return channel;
  }

  public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
    execute(() -> {
      String sdp;
      synchronized (this) {
        if (signalingState == SignalingState.CLOSED) {
          sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.");
          return;
        }
        if (constraints != null && constraints.isTrue("IceRestart")) restartIceCredentials();
        for (RtpTransceiver t : transceivers) {
          if (t.mid == null && !t.isStopped()) {
            t.mid = String.valueOf(nextMid++);
            sections.add(t);
          }
        }
        if (dataMid == null && !dataChannels.isEmpty()) {
          dataMid = String.valueOf(nextMid++);
          sections.add(DATA);
        }
        sdp = writeOffer();
      }
      sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp));
    });
  }

  public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
    execute(() -> {
      String sdp;
      synchronized (this) {
        if (signalingState == SignalingState.CLOSED) {
          sdpObserver.onCreateFailure("CreateAnswer called when PeerConnection is closed.");
          return;
        }
        // The library also answers from have-local-pranswer; this stub answers only in
        // have-remote-offer.
        if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
          sdpObserver.onCreateFailure(
              "PeerConnection cannot create an answer in a state other than have-remote-offer or have-local-pranswer.");
          return;
        }
        sdp = writeAnswer(Sdp.parse(remoteDescription.description));
      }
      sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp));
    });
  }

  public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    execute(() -> {
      String error;
      synchronized (this) {
        error = applyLocal(sdp);
      }
      if (error != null) {
        sdpObserver.onSetFailure(error);
      } else {
        sdpObserver.onSetSuccess();
      }
    });
  }

  public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    execute(() -> {
      String error;
      synchronized (this) {
        error = applyRemote(sdp);
      }
      if (error != null) {
        sdpObserver.onSetFailure(error);
      } else {
        sdpObserver.onSetSuccess();
      }
    });
  }

  public synchronized boolean addIceCandidate(IceCandidate candidate) {
    if (remoteDescription == null || signalingState == SignalingState.CLOSED) {
      Logging.e(TAG, "addIceCandidate: ICE candidates can't be added without any remote session description.");
      return false;
    }
    // Only the candidate: prefix is checked. The candidate is stored but never parsed or probed,
    // and any one of them lets maybeConnect finish, while the library runs connectivity checks
    // against it.
    if (candidate.sdp == null || !candidate.sdp.startsWith("candidate:")) return false;
    remoteCandidates.add(candidate);
    maybeConnect();
    return true;
  }

  public synchronized List<RtpSender> getSenders() {
    List<RtpSender> senders = new ArrayList<>();
    for (RtpTransceiver t : transceivers) if (!t.isStopped()) senders.add(t.getSender());
    return senders;
  }

  public synchronized List<RtpReceiver> getReceivers() {
    List<RtpReceiver> receivers = new ArrayList<>();
    for (RtpTransceiver t : transceivers) if (!t.isStopped()) receivers.add(t.getReceiver());
    return receivers;
  }

  public synchronized List<RtpTransceiver> getTransceivers() {
    return new ArrayList<>(transceivers);
  }

  public synchronized boolean removeTrack(RtpSender sender) {
    for (RtpTransceiver t : transceivers) {
      if (t.getSender() == sender && sender.track() != null) {
        sender.setTrack(null, false);
        RtpTransceiver.RtpTransceiverDirection d = t.getDirection();
        if (d.sends()) t.setDirection(RtpTransceiver.RtpTransceiverDirection.of(false, d.receives()));
        return true;
      }
    }
    return false;
  }

  public synchronized RtpTransceiver addTransceiver(MediaStreamTrack track, RtpTransceiver.RtpTransceiverInit init) {
    if (track == null) throw new NullPointerException("No MediaStreamTrack specified in addTransceiver.");
    return newTransceiver(track, mediaTypeOf(track), init == null ? new RtpTransceiver.RtpTransceiverInit() : init, true);
  }

  public void getStats(RTCStatsCollectorCallback callback) {
    execute(() -> {
      RTCStatsReport report;
      synchronized (this) {
        report = collectStats();
      }
      callback.onStatsDelivered(report);
    });
  }

  public synchronized SignalingState signalingState() {
    return signalingState;
  }

  public synchronized IceConnectionState iceConnectionState() {
    return iceConnectionState;
  }

  public synchronized PeerConnectionState connectionState() {
    return connectionState;
  }

  public synchronized void close() {
    if (signalingState == SignalingState.CLOSED) return;
    setSignalingState(SignalingState.CLOSED);
    for (RtpTransceiver t : transceivers) t.dispose();
    for (DataChannel channel : dataChannels) {
      if (channel.state() != DataChannel.State.CLOSED) {
        channel.setState(DataChannel.State.CLOSED);
        dataChannelsClosed++;
      }
    }
    setIceConnectionState(IceConnectionState.CLOSED);
    setConnectionState(PeerConnectionState.CLOSED);
  }

  public void dispose() {
    close();
    observer = null;
  }

  // ---------------------------------------------------------------- negotiation

  private RtpTransceiver newTransceiver(
      MediaStreamTrack track, MediaStreamTrack.MediaType type, RtpTransceiver.RtpTransceiverInit init, boolean local) {
    if (signalingState == SignalingState.CLOSED) throw new IllegalStateException("PeerConnection is closed.");
    String kind = type == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO ? "audio" : "video";
    RtpSender sender = new RtpSender(track, init.streamIds(), newSsrc());
    RtpReceiver receiver = new RtpReceiver(newRemoteTrack(kind, UUID.randomUUID().toString()), 0);
    RtpTransceiver[] self = new RtpTransceiver[1];
    RtpTransceiver transceiver = new RtpTransceiver(type, sender, receiver, init.direction(), () -> {
      synchronized (this) {
        if (self[0] != null) post(o -> o.onRenegotiationNeeded());
      }
    });
    self[0] = transceiver;
    transceivers.add(transceiver);
    transceiverIndex.put(transceiver, transceivers.size() - 1);
    if (local) post(o -> o.onRenegotiationNeeded());
    return transceiver;
  }

  private String applyLocal(SessionDescription desc) {
    if (signalingState == SignalingState.CLOSED) return "Called in wrong state: closed";
    if (desc.type == SessionDescription.Type.ROLLBACK) return rollback();
    Sdp sdp = Sdp.parse(desc.description);
    if (sdp == null) return "SessionDescription is NULL or could not be parsed.";
    if (desc.type == SessionDescription.Type.OFFER) {
      if (signalingState != SignalingState.STABLE && signalingState != SignalingState.HAVE_LOCAL_OFFER) {
        return "Called in wrong state: " + signalingState.name().toLowerCase(Locale.US);
      }
      localDescription = desc;
      setSignalingState(SignalingState.HAVE_LOCAL_OFFER);
    } else if (desc.type == SessionDescription.Type.ANSWER) {
      if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
        return "Called in wrong state: " + signalingState.name().toLowerCase(Locale.US);
      }
      Sdp offer = Sdp.parse(remoteDescription.description);
      if (offer.sections.size() != sdp.sections.size()) {
        return "The order of m-lines in answer doesn't match order in offer. Rejecting answer.";
      }
      for (Sdp.Section s : sdp.sections) {
        RtpTransceiver t = byMid(s.mid);
        if (t != null) t.currentDirection = s.direction();
        if (t != null && s.direction().sends()) startCounter(t.getSender().ssrc, System.nanoTime());
      }
      localDescription = desc;
      stableLocal = desc;
      stableRemote = remoteDescription;
      setSignalingState(SignalingState.STABLE);
    } else {
      // A PRANSWER ends here as unsupported, although the library accepts provisional answers.
      return "Unsupported description type: " + desc.type.name().toLowerCase(Locale.US);
    }
    if (sdp.iceUfrag != null) iceUfrag = sdp.iceUfrag;
    gatherIfNeeded();
    maybeConnect();
    return null;
  }

  private String applyRemote(SessionDescription desc) {
    if (signalingState == SignalingState.CLOSED) return "Called in wrong state: closed";
    if (desc.type == SessionDescription.Type.ROLLBACK) return rollback();
    Sdp sdp = Sdp.parse(desc.description);
    if (sdp == null) return "SessionDescription is NULL or could not be parsed.";
    if (desc.type == SessionDescription.Type.OFFER) {
      if (signalingState != SignalingState.STABLE && signalingState != SignalingState.HAVE_REMOTE_OFFER) {
        return "Called in wrong state: " + signalingState.name().toLowerCase(Locale.US);
      }
      for (Sdp.Section s : sdp.sections) {
        if (s.isApplication()) {
          if (dataMid == null) {
            dataMid = s.mid;
            sections.add(DATA);
          }
          continue;
        }
        if (byMid(s.mid) == null) {
          RtpTransceiver t = newTransceiver(null, "audio".equals(s.kind)
              ? MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO : MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
              new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY), false);
          t.mid = s.mid;
          sections.add(t);
          bumpNextMid(s.mid);
        }
      }
      remoteDescription = desc;
      setSignalingState(SignalingState.HAVE_REMOTE_OFFER);
    } else if (desc.type == SessionDescription.Type.ANSWER) {
      if (signalingState != SignalingState.HAVE_LOCAL_OFFER) {
        return "Called in wrong state: " + signalingState.name().toLowerCase(Locale.US);
      }
      Sdp offer = Sdp.parse(localDescription.description);
      if (offer.sections.size() != sdp.sections.size()) {
        return "The order of m-lines in answer doesn't match order in offer. Rejecting answer.";
      }
      for (Sdp.Section s : sdp.sections) {
        RtpTransceiver t = byMid(s.mid);
        if (t != null) {
          RtpTransceiver.RtpTransceiverDirection remote = s.direction();
          t.currentDirection = RtpTransceiver.RtpTransceiverDirection.of(remote.receives(), remote.sends());
          if (remote.receives()) startCounter(t.getSender().ssrc, System.nanoTime());
        }
      }
      remoteDescription = desc;
      stableLocal = localDescription;
      stableRemote = desc;
      setSignalingState(SignalingState.STABLE);
    } else {
      return "Unsupported description type: " + desc.type.name().toLowerCase(Locale.US);
    }
    remoteHasData = false;
    for (Sdp.Section s : sdp.sections) {
      if (s.isApplication()) {
        remoteHasData = s.port != 0;
        continue;
      }
      RtpTransceiver t = byMid(s.mid);
      if (t != null) updateRemoteTrack(t, s);
    }
    maybeConnect();
    return null;
  }

  private String rollback() {
    if (signalingState == SignalingState.STABLE) return "Called in wrong state: stable";
    localDescription = stableLocal;
    remoteDescription = stableRemote;
    setSignalingState(SignalingState.STABLE);
    return null;
  }

  /** Surfaces or withdraws the remote track that an m-section sends to us. */
  private void updateRemoteTrack(RtpTransceiver t, Sdp.Section s) {
    boolean remoteSends = s.port != 0 && s.direction().sends() && t.getDirection().receives();
    RtpReceiver receiver = t.getReceiver();
    boolean isReceiving = receiving.contains(t);
    boolean sameTrack = s.trackId == null || s.trackId.equals(receiver.track().id());
    if (isReceiving && (!remoteSends || !sameTrack)) {
      receiving.remove(t);
      MediaStreamTrack track = receiver.track();
      for (MediaStream stream : remoteStreams.values()) {
        if (track instanceof AudioTrack) stream.removeTrack((AudioTrack) track);
        if (track instanceof VideoTrack) stream.removeTrack((VideoTrack) track);
      }
      counters.remove(receiver.ssrc);
      post(o -> o.onRemoveTrack(receiver));
      isReceiving = false;
    }
    if (remoteSends && !isReceiving) {
      if (!sameTrack) receiver.setTrack(newRemoteTrack(s.kind, s.trackId));
      receiver.ssrc = s.ssrc != 0 ? s.ssrc : newSsrc();
      receiving.add(t);
      startCounter(receiver.ssrc, System.nanoTime());
      List<MediaStream> streams = new ArrayList<>();
      if (s.streamId != null && !"-".equals(s.streamId)) {
        MediaStream stream = remoteStreams.computeIfAbsent(s.streamId, MediaStream::new);
        MediaStreamTrack track = receiver.track();
        if (track instanceof AudioTrack) stream.addTrack((AudioTrack) track);
        if (track instanceof VideoTrack) stream.addTrack((VideoTrack) track);
        streams.add(stream);
      }
      MediaStream[] array = streams.toArray(new MediaStream[0]);
      post(o -> o.onTrack(t));
      post(o -> o.onAddTrack(receiver, array));
    }
  }

  private void restartIceCredentials() {
    iceUfrag = randomToken(4);
    icePwd = randomToken(24);
  }

  /** Gathers the one loopback host candidate for new ICE credentials, as trickle ICE reports it. */
  private void gatherIfNeeded() {
    if (iceUfrag.equals(gatheredUfrag) || sections.isEmpty()) return;
    gatheredUfrag = iceUfrag;
    String firstMid = sections.get(0) == DATA ? dataMid : ((RtpTransceiver) sections.get(0)).mid;
    IceCandidate candidate = new IceCandidate(firstMid, 0, "candidate:" + Math.abs(cname.hashCode())
        + " 1 udp 2122260223 127.0.0.1 " + localPort + " typ host generation 0 ufrag " + iceUfrag + " network-id 1");
    setGatheringState(IceGatheringState.GATHERING);
    post(o -> o.onIceCandidate(candidate));
    setGatheringState(IceGatheringState.COMPLETE);
  }

  /** ICE connects once both descriptions are applied and a remote candidate is known. */
  private void maybeConnect() {
    if (isConnected() || signalingState != SignalingState.STABLE || localDescription == null || remoteDescription == null) {
      if (isConnected()) openChannels();
      return;
    }
    boolean remoteCandidate = !remoteCandidates.isEmpty() || remoteDescription.description.contains("a=candidate:");
    if (!remoteCandidate) return;
    // No connectivity check or DTLS handshake runs, so the state passes from CHECKING straight to
    // CONNECTED. Nothing here ever moves it to DISCONNECTED or FAILED, as the library's checks and
    // consent freshness can.
    setIceConnectionState(IceConnectionState.CHECKING);
    setConnectionState(PeerConnectionState.CONNECTING);
    connectedAtNanos = System.nanoTime();
    setIceConnectionState(IceConnectionState.CONNECTED);
    setConnectionState(PeerConnectionState.CONNECTED);
    openChannels();
  }

  private void openChannels() {
    if (dataMid == null || !remoteHasData) return;
    for (DataChannel channel : dataChannels) {
      if (channel.state() == DataChannel.State.CONNECTING) openChannel(channel);
    }
  }

  private void openChannel(DataChannel channel) {
    channel.setState(DataChannel.State.OPEN);
    dataChannelsOpened++;
  }

  private boolean isConnected() {
    return iceConnectionState == IceConnectionState.CONNECTED || iceConnectionState == IceConnectionState.COMPLETED;
  }

  // ---------------------------------------------------------------- SDP

  private String writeOffer() {
    StringBuilder sb = header();
    for (Object section : sections) {
      if (section == DATA) {
        writeData(sb, dataMid, "actpass", 9);
      } else {
        RtpTransceiver t = (RtpTransceiver) section;
        RtpTransceiver.RtpTransceiverDirection d = t.isStopped() ? RtpTransceiver.RtpTransceiverDirection.INACTIVE : t.getDirection();
        List<String> payloads = new ArrayList<>();
        List<String> codecLines = new ArrayList<>();
        localCodecs(t.kind(), payloads, codecLines);
        writeMedia(sb, t, d, "actpass", t.isStopped() ? 0 : 9, payloads, codecLines);
      }
    }
    return sb.toString();
  }

  private String writeAnswer(Sdp offer) {
    StringBuilder sb = header();
    for (Sdp.Section s : offer.sections) {
      if (s.isApplication()) {
        writeData(sb, s.mid, "active", s.port == 0 ? 0 : 9);
        continue;
      }
      RtpTransceiver t = byMid(s.mid);
      RtpTransceiver.RtpTransceiverDirection remote = s.direction();
      RtpTransceiver.RtpTransceiverDirection local = t.getDirection();
      List<String> payloads = new ArrayList<>();
      List<String> codecLines = new ArrayList<>();
      commonCodecs(s, payloads, codecLines);
      boolean rejected = s.port == 0 || t.isStopped() || payloads.isEmpty();
      RtpTransceiver.RtpTransceiverDirection d = rejected
          ? RtpTransceiver.RtpTransceiverDirection.INACTIVE
          : RtpTransceiver.RtpTransceiverDirection.of(local.sends() && remote.receives(), local.receives() && remote.sends());
      if (payloads.isEmpty()) payloads.addAll(s.payloads);
      writeMedia(sb, t, d, "active", rejected ? 0 : 9, payloads, codecLines);
    }
    return sb.toString();
  }

  private StringBuilder header() {
    StringBuilder sb = new StringBuilder();
    line(sb, "v=0");
    line(sb, "o=- " + sessionId + " " + (sdpVersion++) + " IN IP4 127.0.0.1");
    line(sb, "s=-");
    line(sb, "t=0 0");
    StringBuilder bundle = new StringBuilder("a=group:BUNDLE");
    Set<String> streams = new LinkedHashSet<>();
    for (Object section : sections) {
      if (section == DATA) {
        bundle.append(' ').append(dataMid);
      } else {
        RtpTransceiver t = (RtpTransceiver) section;
        if (!t.isStopped()) bundle.append(' ').append(t.mid);
        streams.addAll(t.getSender().getStreams());
      }
    }
    line(sb, bundle.toString());
    line(sb, "a=extmap-allow-mixed");
    line(sb, "a=msid-semantic: WMS" + (streams.isEmpty() ? "" : " " + String.join(" ", streams)));
    return sb;
  }

  private void writeTransport(StringBuilder sb, String setup, String mid) {
    line(sb, "c=IN IP4 0.0.0.0");
    line(sb, "a=ice-ufrag:" + iceUfrag);
    line(sb, "a=ice-pwd:" + icePwd);
    line(sb, "a=ice-options:trickle");
    line(sb, "a=fingerprint:sha-256 " + fingerprint);
    line(sb, "a=setup:" + setup);
    line(sb, "a=mid:" + mid);
  }

  private void writeData(StringBuilder sb, String mid, String setup, int port) {
    line(sb, "m=application " + port + " UDP/DTLS/SCTP webrtc-datachannel");
    writeTransport(sb, setup, mid);
    line(sb, "a=sctp-port:5000");
    line(sb, "a=max-message-size:262144");
  }

  /** The codecs this side can send, as the library lists them: opus, or the encoder factory's video codecs. */
  private void localCodecs(String kind, List<String> payloads, List<String> rtpmaps) {
    if ("audio".equals(kind)) {
      // Audio offers opus alone, while the library also offers codecs such as G722, PCMU, PCMA and
      // telephone-event.
      payloads.add("111");
      rtpmaps.add("a=rtpmap:111 opus/48000/2");
      rtpmaps.add("a=fmtp:111 minptime=10;useinbandfec=1");
      return;
    }
    int pt = 96;
    for (VideoCodecInfo codec : videoCodecs()) {
      // No rtx payload is paired with each video codec, as the library does.
      payloads.add(String.valueOf(pt));
      rtpmaps.add("a=rtpmap:" + pt + " " + codec.name + "/90000");
      rtpmaps.add("a=rtcp-fb:" + pt + " nack");
      rtpmaps.add("a=rtcp-fb:" + pt + " nack pli");
      if (!codec.params.isEmpty()) {
        List<String> params = new ArrayList<>();
        for (Map.Entry<String, String> e : codec.params.entrySet()) params.add(e.getKey() + "=" + e.getValue());
        Collections.sort(params);
        rtpmaps.add("a=fmtp:" + pt + " " + String.join(";", params));
      }
      pt++;
    }
  }

  /** The offered codecs this side also has, with the offer's payload types. */
  private void commonCodecs(Sdp.Section offered, List<String> payloads, List<String> lines) {
    Set<String> names = new LinkedHashSet<>();
    if ("audio".equals(offered.kind)) {
      names.add("OPUS");
    } else {
      for (VideoCodecInfo codec : videoCodecs()) names.add(codec.name.toUpperCase(Locale.US));
      if (factory.videoDecoderFactory != null) {
        for (VideoCodecInfo codec : factory.videoDecoderFactory.getSupportedCodecs()) names.add(codec.name.toUpperCase(Locale.US));
      }
    }
    for (String pt : offered.payloads) {
      String name = null;
      for (String line : offered.codecLines) {
        if (line.startsWith("a=rtpmap:" + pt + " ")) name = line.substring(line.indexOf(' ') + 1).split("/")[0];
      }
      // Codecs match by name alone. The library also compares format parameters, such as the H264
      // profile and packetization mode, before it accepts one.
      if (name == null || !names.contains(name.toUpperCase(Locale.US))) continue;
      payloads.add(pt);
      for (String line : offered.codecLines) if (line.startsWith("a=") && line.substring(2).matches("[a-z-]+:" + pt + "( .*)?")) lines.add(line);
    }
  }

  private VideoCodecInfo[] videoCodecs() {
    return factory.videoEncoderFactory != null ? factory.videoEncoderFactory.getSupportedCodecs() : SoftwareCodecs.list(false);
  }

  private void writeMedia(StringBuilder sb, RtpTransceiver t, RtpTransceiver.RtpTransceiverDirection d, String setup, int port,
      List<String> payloads, List<String> rtpmaps) {
    line(sb, "m=" + t.kind() + " " + port + " UDP/TLS/RTP/SAVPF " + String.join(" ", payloads));
    writeTransport(sb, setup, t.mid);
    line(sb, "a=" + direction(d));
    RtpSender sender = t.getSender();
    MediaStreamTrack track = sender.track();
    boolean sends = d.sends() && track != null;
    List<String> streams = sender.getStreams();
    String streamId = streams.isEmpty() ? "-" : streams.get(0);
    if (sends) line(sb, "a=msid:" + streamId + " " + track.id());
    line(sb, "a=rtcp-mux");
    line(sb, "a=rtcp-rsize");
    for (String rtpmap : rtpmaps) line(sb, rtpmap);
    if (sends) {
      line(sb, "a=ssrc:" + sender.ssrc + " cname:" + cname);
      line(sb, "a=ssrc:" + sender.ssrc + " msid:" + streamId + " " + track.id());
    }
  }

  private static String direction(RtpTransceiver.RtpTransceiverDirection d) {
    switch (d) {
      case SEND_RECV:
        return "sendrecv";
      case SEND_ONLY:
        return "sendonly";
      case RECV_ONLY:
        return "recvonly";
      default:
        return "inactive";
    }
  }

  private static void line(StringBuilder sb, String line) {
    sb.append(line).append("\r\n");
  }

  /** The parts of a session description that negotiation reads. */
  private static final class Sdp {
    final List<Section> sections = new ArrayList<>();
    String iceUfrag;

    static final class Section {
      String kind;
      int port;
      String mid;
      String dir = "sendrecv";
      String streamId;
      String trackId;
      long ssrc;
      final List<String> payloads = new ArrayList<>();
      final List<String> codecLines = new ArrayList<>();

      boolean isApplication() {
        return "application".equals(kind);
      }

      RtpTransceiver.RtpTransceiverDirection direction() {
        switch (dir) {
          case "sendonly":
            return RtpTransceiver.RtpTransceiverDirection.SEND_ONLY;
          case "recvonly":
            return RtpTransceiver.RtpTransceiverDirection.RECV_ONLY;
          case "inactive":
            return RtpTransceiver.RtpTransceiverDirection.INACTIVE;
          default:
            return RtpTransceiver.RtpTransceiverDirection.SEND_RECV;
        }
      }
    }

    static Sdp parse(String text) {
      if (text == null || !text.startsWith("v=0")) return null;
      Sdp sdp = new Sdp();
      Section current = null;
      for (String raw : text.split("\r?\n")) {
        String line = raw.trim();
        if (line.startsWith("m=")) {
          String[] parts = line.substring(2).split(" ");
          if (parts.length < 3) return null;
          current = new Section();
          current.kind = parts[0];
          try {
            current.port = Integer.parseInt(parts[1]);
          } catch (NumberFormatException e) {
            return null;
          }
          current.mid = String.valueOf(sdp.sections.size());
          for (int i = 3; i < parts.length; i++) current.payloads.add(parts[i]);
          sdp.sections.add(current);
        } else if (line.startsWith("a=ice-ufrag:") && sdp.iceUfrag == null) {
          sdp.iceUfrag = line.substring("a=ice-ufrag:".length());
        } else if (current != null) {
          if (line.startsWith("a=rtpmap:") || line.startsWith("a=fmtp:") || line.startsWith("a=rtcp-fb:")) {
            current.codecLines.add(line);
          } else if (line.startsWith("a=mid:")) {
            current.mid = line.substring("a=mid:".length());
          } else if (line.equals("a=sendrecv") || line.equals("a=sendonly") || line.equals("a=recvonly") || line.equals("a=inactive")) {
            current.dir = line.substring(2);
          } else if (line.startsWith("a=msid:")) {
            String[] parts = line.substring("a=msid:".length()).split(" ");
            current.streamId = parts[0];
            if (parts.length > 1) current.trackId = parts[1];
          } else if (line.startsWith("a=ssrc:")) {
            String[] parts = line.substring("a=ssrc:".length()).split(" ");
            try {
              if (current.ssrc == 0) current.ssrc = Long.parseLong(parts[0]);
            } catch (NumberFormatException e) {
              return null;
            }
            if (parts.length > 2 && parts[1].startsWith("msid:") && current.streamId == null) {
              current.streamId = parts[1].substring("msid:".length());
              current.trackId = parts[2];
            }
          }
        }
      }
      return sdp;
    }
  }

  // ---------------------------------------------------------------- stats

  /** Packets and bytes of one RTP stream, counted at its media's rate while the connection is up. */
  private static final class Counter {
    long packets;
    long lost;
    double lostCarry;
    long bytes;
    long frames;
    long lastNanos;
  }

  private Counter advance(long ssrc, boolean flowing, double packetsPerSecond, int bytesPerPacket, double framesPerSecond, double loss) {
    long now = System.nanoTime();
    Counter c = startCounter(ssrc, now);
    if (flowing) {
      c.lastNanos = Math.max(c.lastNanos, connectedAtNanos);
      double seconds = (now - c.lastNanos) / 1e9;
      long sent = (long) (seconds * packetsPerSecond);
      if (sent > 0) {
        double lostExact = sent * loss + c.lostCarry;
        long lost = (long) lostExact;
        c.lostCarry = lostExact - lost;
        c.packets += sent - lost;
        c.lost += lost;
        c.bytes += (sent - lost) * (long) bytesPerPacket;
        c.frames += (long) (seconds * framesPerSecond);
        c.lastNanos += (long) (sent / packetsPerSecond * 1e9);
      }
    } else {
      c.lastNanos = now;
    }
    return c;
  }

  /** A stream counts from the moment negotiation starts it (or the connection comes up, if later). */
  private Counter startCounter(long ssrc, long now) {
    return counters.computeIfAbsent(ssrc, k -> {
      Counter c = new Counter();
      c.lastNanos = now;
      return c;
    });
  }

  private static double packetLoss() {
    try {
      double loss = Double.parseDouble(System.getProperty("webrtc.stub.packetLoss", "0"));
      return Math.max(0, Math.min(1, loss));
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  private RTCStatsReport collectStats() {
    long ts = System.currentTimeMillis() * 1000;
    Map<String, RTCStats> report = new LinkedHashMap<>();
    boolean connected = isConnected();
    double loss = packetLoss();
    // The round-trip time is fixed at one millisecond, whereas the library measures it from STUN
    // and RTCP responses.
    double rtt = 0.001;
    long bytesSent = 0;
    long bytesReceived = 0;
    long packetsSent = 0;
    long packetsReceived = 0;
    double outgoingBitrate = 0;
    double incomingBitrate = 0;
    String transportId = "RTCTransport_0_1";

    for (RtpTransceiver t : transceivers) {
      int index = transceiverIndex.get(t);
      boolean audio = "audio".equals(t.kind());
      RtpSender sender = t.getSender();
      MediaStreamTrack track = sender.track();
      RtpTransceiver.RtpTransceiverDirection current = t.currentDirection;
      if (track != null && current != null && current.sends() && !t.isStopped()) {
        VideoSource source = track instanceof VideoTrack ? ((VideoTrack) track).source() : null;
        int fps = source != null ? source.fps() : 0;
        int width = source != null ? source.width() : 0;
        int height = source != null ? source.height() : 0;
        // Sent packets are derived, not measured: fps times width*height/100000 in int arithmetic,
        // at least 1. For example, 30 fps at 1280x720 gives 921600/100000 = 9, so 270 packets a
        // second of 1000 bytes each.
        double pps = audio ? 50 : fps * Math.max(1, width * height / 100_000);
        int size = audio ? 100 : 1000;
        Counter c = advance(sender.ssrc, connected && track.enabled(), pps, size, fps, loss);
        long sent = c.packets + c.lost;
        String trackStatsId = "RTCMediaStreamTrack_sender_" + index;
        String outboundId = "RTCOutboundRTP" + (audio ? "Audio" : "Video") + "Stream_" + sender.ssrc;
        Map<String, Object> trackStats = new LinkedHashMap<>();
        trackStats.put("trackIdentifier", track.id());
        trackStats.put("mediaSourceId", "RTC" + (audio ? "Audio" : "Video") + "Source_" + index);
        trackStats.put("remoteSource", false);
        trackStats.put("ended", track.state() == MediaStreamTrack.State.ENDED);
        trackStats.put("detached", false);
        trackStats.put("kind", t.kind());
        report.put(trackStatsId, new RTCStats(ts, "track", trackStatsId, trackStats));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("ssrc", sender.ssrc);
        out.put("kind", t.kind());
        out.put("trackId", trackStatsId);
        out.put("transportId", transportId);
        out.put("mid", t.mid);
        out.put("packetsSent", sent);
        out.put("bytesSent", BigInteger.valueOf(sent * size));
        out.put("headerBytesSent", BigInteger.valueOf(sent * 12));
        out.put("active", true);
        if (!audio) {
          out.put("frameWidth", (long) width);
          out.put("frameHeight", (long) height);
          out.put("framesPerSecond", (double) fps);
          out.put("framesEncoded", c.frames);
          out.put("framesSent", c.frames);
        }
        report.put(outboundId, new RTCStats(ts, "outbound-rtp", outboundId, out));
        String remoteInboundId = "RTCRemoteInboundRtp" + (audio ? "Audio" : "Video") + "Stream_" + sender.ssrc;
        Map<String, Object> remoteIn = new LinkedHashMap<>();
        remoteIn.put("ssrc", sender.ssrc);
        remoteIn.put("kind", t.kind());
        remoteIn.put("transportId", transportId);
        remoteIn.put("localId", outboundId);
        remoteIn.put("packetsLost", (int) c.lost);
        remoteIn.put("fractionLost", sent == 0 ? 0.0 : (double) c.lost / sent);
        // Jitter is always 0 here; the library reports the value that RTCP receiver reports carry.
        remoteIn.put("jitter", 0.0);
        remoteIn.put("roundTripTime", rtt);
        report.put(remoteInboundId, new RTCStats(ts, "remote-inbound-rtp", remoteInboundId, remoteIn));
        bytesSent += sent * size;
        packetsSent += sent;
        if (connected && track.enabled()) outgoingBitrate += pps * size * 8;
      }
      RtpReceiver receiver = t.getReceiver();
      if (receiving.contains(t) && !t.isStopped()) {
        MediaStreamTrack remote = receiver.track();
        // Remote video is counted as 640x480 at 30 fps, 90 packets a second, whatever the other
        // side sends. The library reports what actually arrives and is decoded.
        int fps = audio ? 0 : 30;
        double pps = audio ? 50 : fps * 3;
        int size = audio ? 100 : 1000;
        Counter c = advance(receiver.ssrc, connected, pps, size, fps, loss);
        String trackStatsId = "RTCMediaStreamTrack_receiver_" + index;
        String inboundId = "RTCInboundRTP" + (audio ? "Audio" : "Video") + "Stream_" + receiver.ssrc;
        Map<String, Object> trackStats = new LinkedHashMap<>();
        trackStats.put("trackIdentifier", remote.id());
        trackStats.put("remoteSource", true);
        trackStats.put("ended", remote.state() == MediaStreamTrack.State.ENDED);
        trackStats.put("detached", false);
        trackStats.put("kind", t.kind());
        if (!audio) {
          trackStats.put("frameWidth", 640L);
          trackStats.put("frameHeight", 480L);
          trackStats.put("framesReceived", c.frames);
          trackStats.put("framesDecoded", c.frames);
          trackStats.put("framesDropped", 0L);
          trackStats.put("freezeCount", 0L);
          trackStats.put("totalFreezesDuration", 0.0);
          trackStats.put("totalFramesDuration", fps == 0 ? 0.0 : (double) c.frames / fps);
        } else {
          trackStats.put("totalSamplesReceived", BigInteger.valueOf(c.packets * 960));
          trackStats.put("totalSamplesDuration", c.packets * 0.02);
          trackStats.put("concealedSamples", BigInteger.valueOf(c.lost * 960));
          trackStats.put("concealmentEvents", BigInteger.valueOf(c.lost));
        }
        report.put(trackStatsId, new RTCStats(ts, "track", trackStatsId, trackStats));
        Map<String, Object> in = new LinkedHashMap<>();
        in.put("ssrc", receiver.ssrc);
        in.put("kind", t.kind());
        in.put("trackId", trackStatsId);
        in.put("trackIdentifier", remote.id());
        in.put("transportId", transportId);
        in.put("mid", t.mid);
        in.put("packetsReceived", c.packets);
        in.put("packetsLost", (int) c.lost);
        in.put("bytesReceived", BigInteger.valueOf(c.bytes));
        in.put("headerBytesReceived", BigInteger.valueOf(c.packets * 12));
        in.put("jitter", 0.0);
        if (c.packets > 0) in.put("lastPacketReceivedTimestamp", (double) System.currentTimeMillis());
        if (!audio) {
          in.put("frameWidth", 640L);
          in.put("frameHeight", 480L);
          in.put("framesPerSecond", connected ? (double) fps : 0.0);
          in.put("framesReceived", (int) c.frames);
          in.put("framesDecoded", c.frames);
          in.put("framesDropped", 0L);
          in.put("firCount", 0L);
          in.put("pliCount", 0L);
          in.put("nackCount", c.lost);
        }
        report.put(inboundId, new RTCStats(ts, "inbound-rtp", inboundId, in));
        bytesReceived += c.bytes;
        packetsReceived += c.packets;
        if (connected) incomingBitrate += pps * size * 8 * (1 - loss);
      }
    }

    for (DataChannel channel : dataChannels) {
      String id = "RTCDataChannel_" + channel.id();
      Map<String, Object> members = new LinkedHashMap<>();
      members.put("label", channel.label());
      members.put("protocol", channel.protocol);
      members.put("dataChannelIdentifier", channel.id());
      members.put("state", channel.state().name().toLowerCase(Locale.US));
      synchronized (channel) {
        members.put("messagesSent", channel.messagesSent);
        members.put("bytesSent", BigInteger.valueOf(channel.bytesSent));
      }
      // Received messages and bytes are always 0 here because no message ever arrives; the library
      // counts them.
      members.put("messagesReceived", 0L);
      members.put("bytesReceived", BigInteger.ZERO);
      report.put(id, new RTCStats(ts, "data-channel", id, members));
    }
    Map<String, Object> pc = new LinkedHashMap<>();
    pc.put("dataChannelsOpened", dataChannelsOpened);
    pc.put("dataChannelsClosed", dataChannelsClosed);
    report.put("RTCPeerConnection", new RTCStats(ts, "peer-connection", "RTCPeerConnection", pc));

    Map<String, Object> transport = new LinkedHashMap<>();
    transport.put("bytesSent", BigInteger.valueOf(bytesSent));
    transport.put("packetsSent", BigInteger.valueOf(packetsSent));
    transport.put("bytesReceived", BigInteger.valueOf(bytesReceived));
    transport.put("packetsReceived", BigInteger.valueOf(packetsReceived));
    transport.put("dtlsState", connected ? "connected" : "new");
    transport.put("iceState", iceConnectionState.name().toLowerCase(Locale.US));
    if (connected) {
      String localId = "RTCIceCandidate_local" + localPort;
      String remoteId = "RTCIceCandidate_remote0";
      String pairId = "RTCIceCandidatePair_" + localId.substring(16) + "_" + remoteId.substring(16);
      transport.put("selectedCandidatePairId", pairId);
      report.put(localId, new RTCStats(ts, "local-candidate", localId, candidate(transportId, false, localPort)));
      report.put(remoteId, new RTCStats(ts, "remote-candidate", remoteId, candidate(transportId, true, 0)));
      Map<String, Object> pair = new LinkedHashMap<>();
      pair.put("transportId", transportId);
      pair.put("localCandidateId", localId);
      pair.put("remoteCandidateId", remoteId);
      pair.put("state", "succeeded");
      pair.put("nominated", true);
      pair.put("writable", true);
      pair.put("packetsSent", BigInteger.valueOf(packetsSent));
      pair.put("packetsReceived", BigInteger.valueOf(packetsReceived));
      pair.put("bytesSent", BigInteger.valueOf(bytesSent));
      pair.put("bytesReceived", BigInteger.valueOf(bytesReceived));
      double upSeconds = (System.nanoTime() - connectedAtNanos) / 1e9;
      pair.put("totalRoundTripTime", rtt * Math.max(1, (long) upSeconds));
      pair.put("currentRoundTripTime", rtt);
      pair.put("responsesReceived", BigInteger.valueOf(Math.max(1, (long) upSeconds)));
      // Both available bitrates are 1.5 times the simulated media rate, not the library's
      // bandwidth estimate.
      if (outgoingBitrate > 0) pair.put("availableOutgoingBitrate", outgoingBitrate * 1.5);
      if (incomingBitrate > 0) pair.put("availableIncomingBitrate", incomingBitrate * 1.5);
      report.put(pairId, new RTCStats(ts, "candidate-pair", pairId, pair));
    }
    report.put(transportId, new RTCStats(ts, "transport", transportId, transport));
    return new RTCStatsReport(ts, report);
  }

  private Map<String, Object> candidate(String transportId, boolean remote, int port) {
    Map<String, Object> members = new LinkedHashMap<>();
    members.put("transportId", transportId);
    members.put("isRemote", remote);
    members.put("address", "127.0.0.1");
    String sdp = null;
    if (remote) {
      for (IceCandidate c : remoteCandidates) sdp = c.sdp;
      if (sdp == null) {
        for (String line : remoteDescription.description.split("\r?\n")) {
          if (line.startsWith("a=candidate:")) {
            sdp = line.substring(2);
            break;
          }
        }
      }
    }
    if (sdp != null) {
      String[] parts = sdp.split(" ");
      if (parts.length > 5) {
        members.put("address", parts[4]);
        try {
          port = Integer.parseInt(parts[5]);
        } catch (NumberFormatException ignored) {
          // keep 0
        }
      }
    }
    members.put("port", port);
    members.put("protocol", "udp");
    members.put("candidateType", "host");
    return members;
  }

  // ---------------------------------------------------------------- helpers

  private RtpTransceiver byMid(String mid) {
    for (RtpTransceiver t : transceivers) if (mid != null && mid.equals(t.mid)) return t;
    return null;
  }

  private void bumpNextMid(String mid) {
    try {
      nextMid = Math.max(nextMid, Integer.parseInt(mid) + 1);
    } catch (NumberFormatException ignored) {
      // a non-numeric mid leaves the counter as it is
    }
  }

  private long newSsrc() {
    return 1 + (RANDOM.nextLong() & 0xFFFFFFFEL);
  }

  private static MediaStreamTrack.MediaType mediaTypeOf(MediaStreamTrack track) {
    return MediaStreamTrack.AUDIO_TRACK_KIND.equals(track.kind())
        ? MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO : MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
  }

  private static MediaStreamTrack newRemoteTrack(String kind, String id) {
    return "audio".equals(kind) ? new AudioTrack(id, null) : new VideoTrack(id, null);
  }

  private void setSignalingState(SignalingState state) {
    if (signalingState == state) return;
    signalingState = state;
    post(o -> o.onSignalingChange(state));
  }

  private void setIceConnectionState(IceConnectionState state) {
    if (iceConnectionState == state) return;
    iceConnectionState = state;
    post(o -> o.onIceConnectionChange(state));
    post(o -> o.onStandardizedIceConnectionChange(state));
  }

  private void setConnectionState(PeerConnectionState state) {
    if (connectionState == state) return;
    connectionState = state;
    post(o -> o.onConnectionChange(state));
  }

  private void setGatheringState(IceGatheringState state) {
    if (iceGatheringState == state) return;
    iceGatheringState = state;
    post(o -> o.onIceGatheringChange(state));
  }

  private interface Callback {
    void call(Observer observer);
  }

  /** Tells the observer on the signaling thread, in order, as the library does. */
  private void post(Callback callback) {
    execute(() -> {
      Observer o = observer;
      if (o != null) callback.call(o);
    });
  }

  private void execute(Runnable task) {
    try {
      factory.signalingThread.execute(task);
    } catch (RejectedExecutionException e) {
      Logging.w(TAG, "signaling thread is stopped; dropping a task");
    }
  }

  private static String randomToken(int length) {
    String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < length; i++) sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
    return sb.toString();
  }

  private static String randomFingerprint() {
    // The fingerprint hashes random bytes rather than a DTLS certificate, as the library's does,
    // so no certificate exists to match it.
    byte[] certificate = new byte[256];
    RANDOM.nextBytes(certificate);
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate);
      StringBuilder sb = new StringBuilder();
      for (byte b : digest) {
        if (sb.length() > 0) sb.append(':');
        sb.append(String.format(Locale.US, "%02X", b));
      }
      return sb.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}

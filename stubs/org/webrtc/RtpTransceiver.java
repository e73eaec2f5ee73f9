// Stand-in for the Android WebRTC library's org.webrtc.RtpTransceiver (the served library needs native code).
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RtpTransceiver {
  public enum RtpTransceiverDirection {
    SEND_RECV,
    SEND_ONLY,
    RECV_ONLY,
    INACTIVE,
    STOPPED;

    boolean sends() {
      return this == SEND_RECV || this == SEND_ONLY;
    }

    boolean receives() {
      return this == SEND_RECV || this == RECV_ONLY;
    }

    static RtpTransceiverDirection of(boolean send, boolean receive) {
      return send ? (receive ? SEND_RECV : SEND_ONLY) : (receive ? RECV_ONLY : INACTIVE);
    }
  }

  public static final class RtpTransceiverInit {
    private final RtpTransceiverDirection direction;
    private final List<String> streamIds;

    public RtpTransceiverInit() {
      this(RtpTransceiverDirection.SEND_RECV);
    }

    public RtpTransceiverInit(RtpTransceiverDirection direction) {
      this(direction, Collections.emptyList());
    }

    public RtpTransceiverInit(RtpTransceiverDirection direction, List<String> streamIds) {
      this(direction, streamIds, Collections.emptyList());
    }

    /**
     * sendEncodings is never stored here, while the library keeps it as the sender's initial
     * encodings.
     */
    public RtpTransceiverInit(
        RtpTransceiverDirection direction, List<String> streamIds, List<RtpParameters.Encoding> sendEncodings) {
      this.direction = direction;
      this.streamIds = new ArrayList<>(streamIds);
    }

    RtpTransceiverDirection direction() {
      return direction;
    }

    List<String> streamIds() {
      return streamIds;
    }
  }

  private final MediaStreamTrack.MediaType mediaType;
  private final RtpSender sender;
  private final RtpReceiver receiver;
  volatile String mid;
  private volatile RtpTransceiverDirection direction;
  volatile RtpTransceiverDirection currentDirection;
  private volatile boolean stopped;
  private final Runnable onDirectionChanged;

  RtpTransceiver(
      MediaStreamTrack.MediaType mediaType,
      RtpSender sender,
      RtpReceiver receiver,
      RtpTransceiverDirection direction,
      Runnable onDirectionChanged) {
    this.mediaType = mediaType;
    this.sender = sender;
    this.receiver = receiver;
    this.direction = direction;
    this.onDirectionChanged = onDirectionChanged;
  }

  public MediaStreamTrack.MediaType getMediaType() {
    return mediaType;
  }

  public String getMid() {
    return mid;
  }

  public RtpSender getSender() {
    return sender;
  }

  public RtpReceiver getReceiver() {
    return receiver;
  }

  public boolean isStopped() {
    return stopped;
  }

  public RtpTransceiverDirection getDirection() {
    return direction;
  }

  public RtpTransceiverDirection getCurrentDirection() {
    return currentDirection;
  }

  public boolean setDirection(RtpTransceiverDirection direction) {
    if (stopped || direction == RtpTransceiverDirection.STOPPED) return false;
    if (this.direction != direction) {
      this.direction = direction;
      onDirectionChanged.run();
    }
    return true;
  }

  public void stop() {
    if (stopped) return;
    stopped = true;
    direction = RtpTransceiverDirection.STOPPED;
    currentDirection = RtpTransceiverDirection.STOPPED;
    onDirectionChanged.run();
  }

  /**
   * Only marks the transceiver stopped; the library's dispose instead disposes its sender and
   * receiver and releases the native object, without stopping it.
   */
  public void dispose() {
    stopped = true;
  }

  String kind() {
    return mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO ? "audio" : "video";
  }
}

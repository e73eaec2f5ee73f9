// Stand-in for the Android WebRTC library's org.webrtc.RtpSender (the served library needs native code).
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class RtpSender {
  private final String id = UUID.randomUUID().toString();
  private volatile MediaStreamTrack track;
  private final List<String> streams;
  final long ssrc;

  RtpSender(MediaStreamTrack track, List<String> streams, long ssrc) {
    this.track = track;
    this.streams = new ArrayList<>(streams);
    this.ssrc = ssrc;
  }

  /**
   * Ignores takeOwnership and always returns true; the library can fail and return false.
   */
  public boolean setTrack(MediaStreamTrack track, boolean takeOwnership) {
    this.track = track;
    return true;
  }

  public MediaStreamTrack track() {
    return track;
  }

  public List<String> getStreams() {
    return new ArrayList<>(streams);
  }

  public String id() {
    return id;
  }

  public void dispose() {
    track = null;
  }
}

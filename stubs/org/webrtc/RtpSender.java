// Stand-in for the Android WebRTC library's org.webrtc.RtpSender (the served library needs native code).
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class RtpSender {
  private final String id = UUID.randomUUID().toString();
  private volatile MediaStreamTrack track;
  private volatile List<String> streams;
  private volatile RtpParameters parameters;
  final long ssrc;

  RtpSender(MediaStreamTrack track, List<String> streams, List<RtpParameters.Encoding> encodings, long ssrc) {
    this.track = track;
    this.streams = new ArrayList<>(streams);
    this.parameters = new RtpParameters(UUID.randomUUID().toString(), encodings);
    this.ssrc = ssrc;
  }

  public boolean setTrack(MediaStreamTrack track, boolean takeOwnership) {
    this.track = track;
    return true;
  }

  public MediaStreamTrack track() {
    return track;
  }

  public void setStreams(List<String> streamIds) {
    streams = new ArrayList<>(streamIds);
  }

  public List<String> getStreams() {
    return new ArrayList<>(streams);
  }

  public boolean setParameters(RtpParameters parameters) {
    this.parameters = parameters;
    return true;
  }

  public RtpParameters getParameters() {
    return new RtpParameters(UUID.randomUUID().toString(), parameters.encodings);
  }

  public String id() {
    return id;
  }

  public void dispose() {
    track = null;
  }
}

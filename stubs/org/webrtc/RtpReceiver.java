// Stand-in for the Android WebRTC library's org.webrtc.RtpReceiver (the served library needs native code).
package org.webrtc;

import java.util.UUID;

public class RtpReceiver {
  private final String id = UUID.randomUUID().toString();
  private volatile MediaStreamTrack track;
  volatile long ssrc;

  RtpReceiver(MediaStreamTrack track, long ssrc) {
    this.track = track;
    this.ssrc = ssrc;
  }

  public MediaStreamTrack track() {
    return track;
  }

  void setTrack(MediaStreamTrack track) {
    this.track = track;
  }

  public String id() {
    return id;
  }

  /**
   * Only drops the track; the library also disposes it.
   */
  public void dispose() {
    track = null;
  }
}

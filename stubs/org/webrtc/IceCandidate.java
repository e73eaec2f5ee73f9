// Stand-in for the Android WebRTC library's org.webrtc.IceCandidate (the served library needs native code).
package org.webrtc;

import java.util.Objects;

public class IceCandidate {
  public final String sdpMid;
  public final int sdpMLineIndex;
  public final String sdp;
  public final String serverUrl;

  public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
    this.sdpMid = sdpMid;
    this.sdpMLineIndex = sdpMLineIndex;
    this.sdp = sdp;
    this.serverUrl = "";
  }

  @Override
  public String toString() {
    // WebRTC's own string also appends the candidate's adapter type; this one ends with the server
    // url.
    return sdpMid + ":" + sdpMLineIndex + ":" + sdp + ":" + serverUrl;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof IceCandidate)) return false;
    IceCandidate that = (IceCandidate) o;
    return Objects.equals(sdpMid, that.sdpMid) && sdpMLineIndex == that.sdpMLineIndex && Objects.equals(sdp, that.sdp);
  }

  @Override
  public int hashCode() {
    return Objects.hash(sdpMid, sdpMLineIndex, sdp);
  }
}

// Stand-in for the Android WebRTC library's org.webrtc.RtpParameters (the served library needs native code).
package org.webrtc;

/**
 * Only Encoding exists here, unlike the library, which also holds codecs and more.
 */
public class RtpParameters {
  public static class Encoding {
    public String rid;
    public boolean active = true;
    public Integer maxBitrateBps;
    public Integer maxFramerate;
    public Double scaleResolutionDownBy;
    public Long ssrc;

    public Encoding(String rid, boolean active, Double scaleResolutionDownBy) {
      this.rid = rid;
      this.active = active;
      this.scaleResolutionDownBy = scaleResolutionDownBy;
    }

    @Override
    public String toString() {
      return "Encoding{rid=" + rid + ", active=" + active + ", scaleResolutionDownBy=" + scaleResolutionDownBy + "}";
    }
  }
}

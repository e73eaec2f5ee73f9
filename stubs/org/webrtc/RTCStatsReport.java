// Stand-in for the Android WebRTC library's org.webrtc.RTCStatsReport (the served library needs native code).
package org.webrtc;

import java.util.Map;

public class RTCStatsReport {
  private final long timestampUs;
  private final Map<String, RTCStats> stats;

  public RTCStatsReport(long timestampUs, Map<String, RTCStats> stats) {
    this.timestampUs = timestampUs;
    this.stats = stats;
  }

  public double getTimestampUs() {
    return timestampUs;
  }

  public Map<String, RTCStats> getStatsMap() {
    return stats;
  }

  @Override
  public String toString() {
    return "{ timestampUs: " + timestampUs + ", stats: " + stats.values() + " }";
  }
}

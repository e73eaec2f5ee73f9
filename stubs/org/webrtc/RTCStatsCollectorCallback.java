// Stand-in for the Android WebRTC library's org.webrtc.RTCStatsCollectorCallback (the served library needs native code).
package org.webrtc;

public interface RTCStatsCollectorCallback {
  void onStatsDelivered(RTCStatsReport report);
}

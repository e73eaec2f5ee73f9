// Stand-in helper for the WebRTC stand-in: the software video codecs the library builds in.
package org.webrtc;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

final class SoftwareCodecs {
  private SoftwareCodecs() {}

  static VideoCodecInfo[] list(boolean h264HighProfile) {
    Map<String, String> h264 = new HashMap<>();
    h264.put("level-asymmetry-allowed", "1");
    h264.put("packetization-mode", "1");
    h264.put("profile-level-id", h264HighProfile ? "640c1f" : "42e01f");
    return new VideoCodecInfo[] {
      new VideoCodecInfo("VP8", new HashMap<>(), Collections.emptyList()),
      new VideoCodecInfo("VP9", new HashMap<>(), Collections.emptyList()),
      new VideoCodecInfo("H264", h264, Collections.emptyList()),
    };
  }
}

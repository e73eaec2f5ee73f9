// Stand-in for the Android WebRTC library's org.webrtc.VideoCodecInfo (the served library needs native code).
package org.webrtc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoCodecInfo {
  public final String name;
  public final Map<String, String> params;
  public final List<String> scalabilityModes;

  public VideoCodecInfo(String name, Map<String, String> params, List<String> scalabilityModes) {
    this.name = name;
    this.params = new HashMap<>(params);
    this.scalabilityModes = new ArrayList<>(scalabilityModes);
  }

  /**
   * Unlike the library class, this stub does not override equals or hashCode, so two equal codecs
   * compare as different.
   */
  @Override
  public String toString() {
    return "VideoCodec{" + name + " " + params + "}";
  }
}

// Stand-in for the Android WebRTC library's org.webrtc.DefaultVideoEncoderFactory: the hardware codecs (none here) and the software ones.
package org.webrtc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
  private final VideoEncoderFactory hardware;
  private final boolean enableH264HighProfile;

  public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
    this.hardware = new HardwareVideoEncoderFactory(eglContext, enableIntelVp8Encoder, enableH264HighProfile);
    this.enableH264HighProfile = enableH264HighProfile;
  }

  @Override
  public VideoCodecInfo[] getSupportedCodecs() {
    // WebRTC's own factory merges the codecs into a set with software ones first; here hardware
    // codecs come first and duplicates stay.
    List<VideoCodecInfo> codecs = new ArrayList<>(Arrays.asList(hardware.getSupportedCodecs()));
    codecs.addAll(Arrays.asList(SoftwareCodecs.list(enableH264HighProfile)));
    return codecs.toArray(new VideoCodecInfo[0]);
  }
}

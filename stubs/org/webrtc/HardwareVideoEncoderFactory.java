// Stand-in for the Android WebRTC library's org.webrtc.HardwareVideoEncoderFactory (no MediaCodec encoders here: it lists none).
package org.webrtc;

public class HardwareVideoEncoderFactory implements VideoEncoderFactory {
  public HardwareVideoEncoderFactory(EglBase.Context sharedContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {}

  @Override
  public VideoCodecInfo[] getSupportedCodecs() {
    return new VideoCodecInfo[0];
  }
}

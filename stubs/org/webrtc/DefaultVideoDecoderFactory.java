// Stand-in for the Android WebRTC library's org.webrtc.DefaultVideoDecoderFactory: the software decoders the library builds in.
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
  public DefaultVideoDecoderFactory(EglBase.Context eglContext) {}

  @Override
  public VideoCodecInfo[] getSupportedCodecs() {
    // Only the software codecs are listed and the EGL context is ignored. The library's factory
    // also offers hardware decoders.
    return SoftwareCodecs.list(false);
  }
}

// Stand-in for the Android WebRTC library's org.webrtc.VideoDecoderFactory (the served library needs native code).
package org.webrtc;

/**
 * Unlike the library interface, this one has no createDecoder method.
 */
public interface VideoDecoderFactory {
  default VideoCodecInfo[] getSupportedCodecs() {
    return new VideoCodecInfo[0];
  }
}

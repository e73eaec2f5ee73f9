// Stand-in for the Android WebRTC library's org.webrtc.VideoEncoderFactory (the served library needs native code).
package org.webrtc;

/**
 * Unlike the library interface, this one has no createEncoder method.
 */
public interface VideoEncoderFactory {
  VideoCodecInfo[] getSupportedCodecs();
}

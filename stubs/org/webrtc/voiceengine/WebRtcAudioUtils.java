// Stand-in for the Android WebRTC library's legacy org.webrtc.voiceengine.WebRtcAudioUtils: it keeps the audio-processing switches.
package org.webrtc.voiceengine;

/**
 * Unlike the library, this class has no getters, so the switches cannot be read back.
 */
public final class WebRtcAudioUtils {
  private static volatile boolean webRtcBasedAcousticEchoCanceler;
  private static volatile boolean webRtcBasedAutomaticGainControl;
  private static volatile boolean webRtcBasedNoiseSuppressor;

  private WebRtcAudioUtils() {}

  public static void setWebRtcBasedAcousticEchoCanceler(boolean enable) {
    webRtcBasedAcousticEchoCanceler = enable;
  }

  public static void setWebRtcBasedAutomaticGainControl(boolean enable) {
    webRtcBasedAutomaticGainControl = enable;
  }

  public static void setWebRtcBasedNoiseSuppressor(boolean enable) {
    webRtcBasedNoiseSuppressor = enable;
  }
}

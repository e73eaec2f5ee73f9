// Stand-in for the Android WebRTC library's org.webrtc.audio.AudioDeviceModule (the served library needs native code).
package org.webrtc.audio;

/**
 * Lacks the library's mute setters and native pointer getter.
 */
public interface AudioDeviceModule {
  void release();
}

// Stand-in for the Android WebRTC library's org.webrtc.AudioSource (no microphone here: it only keeps its constraints).
package org.webrtc;

public class AudioSource extends MediaSource {
  final MediaConstraints constraints;

  AudioSource(MediaConstraints constraints) {
    this.constraints = constraints;
  }
}

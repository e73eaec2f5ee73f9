// Stand-in for the Android WebRTC library's org.webrtc.AudioTrack (the served library needs native code).
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
  private final AudioSource source;
  private volatile double volume = 1.0;

  AudioTrack(String id, AudioSource source) {
    super(id, AUDIO_TRACK_KIND);
    this.source = source;
  }

  /**
   * The value is only stored here and read back through getVolume. The library instead sets the
   * gain on its native track.
   */
  public void setVolume(double volume) {
    this.volume = volume;
  }

  double getVolume() {
    return volume;
  }
}

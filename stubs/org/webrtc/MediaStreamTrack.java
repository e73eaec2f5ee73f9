// Stand-in for the Android WebRTC library's org.webrtc.MediaStreamTrack (the served library needs native code).
package org.webrtc;

public class MediaStreamTrack {
  public static final String AUDIO_TRACK_KIND = "audio";
  public static final String VIDEO_TRACK_KIND = "video";

  public enum State {
    LIVE,
    ENDED
  }

  public enum MediaType {
    MEDIA_TYPE_AUDIO,
    MEDIA_TYPE_VIDEO
  }

  private final String id;
  private final String kind;
  private volatile boolean enabled = true;
  private volatile State state = State.LIVE;

  MediaStreamTrack(String id, String kind) {
    this.id = id;
    this.kind = kind;
  }

  public String id() {
    return id;
  }

  public String kind() {
    return kind;
  }

  public boolean enabled() {
    return enabled;
  }

  public boolean setEnabled(boolean enable) {
    enabled = enable;
    return true;
  }

  public State state() {
    return state;
  }

  void end() {
    state = State.ENDED;
  }

  /**
   * Only marks the track ended; the library frees the native track, and later calls on it then
   * throw IllegalStateException.
   */
  public void dispose() {
    state = State.ENDED;
  }

  @Override
  public String toString() {
    return kind + "Track{" + id + "}";
  }
}

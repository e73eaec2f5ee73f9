// Stand-in for the Android WebRTC library's org.webrtc.MediaSource (the served library needs native code).
package org.webrtc;

public class MediaSource {
  public enum State {
    INITIALIZING,
    LIVE,
    ENDED,
    MUTED
  }

  private volatile State state = State.LIVE;

  MediaSource() {}

  public State state() {
    return state;
  }

  public void dispose() {
    state = State.ENDED;
  }
}

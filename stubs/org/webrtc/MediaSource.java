// Stand-in for the Android WebRTC library's org.webrtc.MediaSource (the served library needs native code).
package org.webrtc;

public class MediaSource {
  MediaSource() {}

  /**
   * Empty here; the library's dispose frees the native source.
   */
  public void dispose() {}
}

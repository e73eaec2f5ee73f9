// Stand-in for the Android WebRTC library's org.webrtc.VideoTrack (the served library needs native code).
package org.webrtc;

/**
 * Unlike the library class, this one has no addSink or removeSink.
 */
public class VideoTrack extends MediaStreamTrack {
  private final VideoSource source;

  VideoTrack(String id, VideoSource source) {
    super(id, VIDEO_TRACK_KIND);
    this.source = source;
  }

  VideoSource source() {
    return source;
  }
}

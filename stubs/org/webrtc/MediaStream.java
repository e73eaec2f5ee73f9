// Stand-in for the Android WebRTC library's org.webrtc.MediaStream (the served library needs native code).
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
  public final List<AudioTrack> audioTracks = new ArrayList<>();
  public final List<VideoTrack> videoTracks = new ArrayList<>();
  private final String id;

  /**
   * Takes the id directly, while the library's constructor wraps a native stream and reads the id
   * from it.
   */
  MediaStream(String id) {
    this.id = id;
  }

  public boolean addTrack(AudioTrack track) {
    return !audioTracks.contains(track) && audioTracks.add(track);
  }

  public boolean addTrack(VideoTrack track) {
    return !videoTracks.contains(track) && videoTracks.add(track);
  }

  public boolean removeTrack(AudioTrack track) {
    return audioTracks.remove(track);
  }

  public boolean removeTrack(VideoTrack track) {
    return videoTracks.remove(track);
  }

  public String getId() {
    return id;
  }

  @Override
  public String toString() {
    return "[" + id + ":A=" + audioTracks.size() + ":V=" + videoTracks.size() + "]";
  }
}

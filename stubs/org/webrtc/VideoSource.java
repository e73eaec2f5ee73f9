// Stand-in for the Android WebRTC library's org.webrtc.VideoSource (no camera or screen here: it keeps the format it is asked for).
package org.webrtc;

public class VideoSource extends MediaSource {
  private volatile int width = 640;
  private volatile int height = 480;
  private volatile int fps = 30;

  VideoSource() {}

  /**
   * Only records the requested format, unlike the library, which has the native source scale and
   * drop frames to match it.
   */
  public void adaptOutputFormat(int width, int height, int fps) {
    this.width = width;
    this.height = height;
    this.fps = fps;
  }

  int width() {
    return width;
  }

  int height() {
    return height;
  }

  int fps() {
    return fps;
  }
}

// Stand-in for the Android WebRTC library's org.webrtc.EglBase (no GPU here: a context with no native handle).
package org.webrtc;

public interface EglBase {
  interface Context {
    long NO_CONTEXT = 0;

    long getNativeEglContext();
  }

  static EglBase create() {
    Context context = () -> Context.NO_CONTEXT;
    return new EglBase() {
      @Override
      public Context getEglBaseContext() {
        return context;
      }
    };
  }

  Context getEglBaseContext();
}

// Stand-in for the Android WebRTC library's org.webrtc.Loggable (the served library needs native code).
package org.webrtc;

public interface Loggable {
  void onLogMessage(String message, Logging.Severity severity, String tag);
}

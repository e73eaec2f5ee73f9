// Stand-in for the Android WebRTC library's org.webrtc.SessionDescription (the served library needs native code).
package org.webrtc;

public class SessionDescription {
  public enum Type {
    OFFER,
    PRANSWER,
    ANSWER,
    ROLLBACK
  }

  public final Type type;
  public final String description;

  public SessionDescription(Type type, String description) {
    this.type = type;
    this.description = description;
  }
}

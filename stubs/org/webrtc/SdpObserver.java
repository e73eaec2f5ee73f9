// Stand-in for the Android WebRTC library's org.webrtc.SdpObserver (the served library needs native code).
package org.webrtc;

public interface SdpObserver {
  void onCreateSuccess(SessionDescription sdp);

  void onSetSuccess();

  void onCreateFailure(String error);

  void onSetFailure(String error);
}

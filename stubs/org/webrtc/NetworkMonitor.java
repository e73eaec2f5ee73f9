// Stand-in for the Android WebRTC library's org.webrtc.NetworkMonitor: it keeps its observers (this machine's network does not change under it).
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NetworkMonitor {
  public interface NetworkObserver {
    void onConnectionTypeChanged(NetworkChangeDetector.ConnectionType connectionType);
  }

  private static final NetworkMonitor INSTANCE = new NetworkMonitor();
  private final List<NetworkObserver> observers = new CopyOnWriteArrayList<>();

  public static NetworkMonitor getInstance() {
    return INSTANCE;
  }

  /**
   * Kept but never called here; the library notifies its observers when the connection type
   * changes.
   */
  public void addObserver(NetworkObserver observer) {
    observers.add(observer);
  }
}

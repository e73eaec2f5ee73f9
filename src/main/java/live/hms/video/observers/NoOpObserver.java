/*
 * A single shared WebRTC network observer whose connection-type callback does nothing.
 */
package live.hms.video.observers;

import org.webrtc.NetworkChangeDetector;
import org.webrtc.NetworkMonitor;

public final class NoOpObserver implements NetworkMonitor.NetworkObserver {
    public static final NoOpObserver INSTANCE = new NoOpObserver();

    private NoOpObserver() {
    }

    @Override
    public void onConnectionTypeChanged(NetworkChangeDetector.ConnectionType connectionType) {
    }
}

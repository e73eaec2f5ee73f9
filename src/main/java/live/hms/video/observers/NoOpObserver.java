package live.hms.video.observers;

import org.webrtc.f1;

public final class NoOpObserver implements f1 {
    /**
     * Only instance: the private constructor keeps any other from being created.
     */
    public static final NoOpObserver INSTANCE = new NoOpObserver();

    private NoOpObserver() {
    }
}

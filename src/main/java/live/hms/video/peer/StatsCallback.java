package live.hms.video.peer;

import kotlinx.coroutines.w;

import org.webrtc.RTCStatsCollectorCallback;

public final class StatsCallback implements RTCStatsCollectorCallback {

    /**
     * Set once in the constructor and never reassigned here.
     */
    public final w continuation;

    public StatsCallback(w continuation) {
        this.continuation = continuation;
    }
}

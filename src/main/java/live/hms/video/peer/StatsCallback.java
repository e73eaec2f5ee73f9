/*
 * Turns WebRTC's stats callback into a coroutine result by completing a deferred with the
 * delivered report.
 */
package live.hms.video.peer;

import kotlinx.coroutines.CompletableDeferred;

import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;

public final class StatsCallback implements RTCStatsCollectorCallback {

    public final CompletableDeferred<RTCStatsReport> continuation;

    public StatsCallback(CompletableDeferred<RTCStatsReport> continuation) {
        this.continuation = continuation;
    }

    @Override
    public void onStatsDelivered(RTCStatsReport report) {
        // complete returns false once the deferred is done, so later reports are ignored.
        continuation.complete(report);
    }
}

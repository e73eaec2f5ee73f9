/*
 * Tracks which video tracks are degraded and reports each degradation span to a
 * DegradationListener once it ends. A degraded update opens an entry or bumps its count, and a
 * non-degraded update closes it. Track removal and call end also close entries. onCallEnded waits
 * for the listener's flush, while flush only launches it.
 */
package live.hms.video.stats

import android.util.Log
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import live.hms.video.analytics.DegradationListener
import live.hms.video.sdk.managers.local.muteonphonecall.CallStateListener
import live.hms.video.utils.HMSCoroutineScope

internal class SubscribeDegradationAnalyticsGenerator(private val report: DegradationListener) : CallStateListener {

    private val tag = "AnEvent"

    /**
     * Keyed by track id; a key exists only while that track is degraded.
     */
    private val degradationEvents = ConcurrentHashMap<String, DegradationEvent>(HashMap())

    /**
     * Updates the degradation state of a track.
     *
     * @param timestamp The timestamp when the degradation state changed .
     * @param isDegraded True if the track is degraded, false otherwise.
     * @param trackId The unique identifier of the video track.
     */
    fun onDegradationChanged(timestamp: Long, isDegraded: Boolean, trackId: String) {
        Log.d(tag, "Size: ${degradationEvents.size}, KnownTrack: ${degradationEvents.containsKey(trackId)}, isDegraded: $isDegraded")
        if (!degradationEvents.containsKey(trackId)) {
            if (isDegraded) {
                degradationEvents[trackId] = DegradationEvent(
                    eventStartTime = timestamp,
                    count = 1
                )
                Log.d(tag, "Size after adding: ${degradationEvents.size}")
            }
            // No degraded event to remove
        } else {
            if (!isDegraded) {
                Log.d(tag, "Size after removing: ${degradationEvents.size}")
                // This signifies end of Degradation
                finishTrack(timestamp, trackId, false)
            } else {
                // Each repeated degraded update adds one to count, which finishTrack treats as one
                // second.
                degradationEvents[trackId]?.let {
                    degradationEvents[trackId] = it.copy(count = it.count + 1)
                    Log.d(tag, "Size after updating: ${degradationEvents.size}")
                }
            }
        }
    }

    /**
     * Returns at once; the listener's flush runs later on HMSCoroutineScope.
     */
    fun flush() {
        HMSCoroutineScope.launch {
            Log.d(tag, "Flush")
            report.flush()
        }
    }

    private suspend fun flushBlocking() = withContext(Dispatchers.IO) {
        Log.d(tag, "Flush blocking")
        report.flush()
        Log.d(tag, "Flush blocking complete")
    }

    /**
     * Closes every open entry at one timestamp with isTrackEnded true, then suspends until the
     * flush completes on Dispatchers.IO.
     */
    suspend fun onCallEnded(timestamp: Long = System.currentTimeMillis()) {
        // generate report
        Log.d(tag, "Call ended")
        degradationEvents.forEach {
            finishTrack(timestamp, it.key, true)
        }
        degradationEvents.clear()
        flushBlocking()
    }

    private fun finishTrack(timestamp: Long, trackId: String, isTrackEnded: Boolean) {
        // Removing before reporting means a second finish for the same track reports nothing.
        val event = degradationEvents.remove(trackId)
        if (event != null) {
            // Duration is count seconds, regardless of timestamps: three degraded updates give
            // 3000 ms.
            report.onVideoDegradation(timestamp, trackId, event.eventStartTime, TimeUnit.SECONDS.toMillis(event.count), isTrackEnded)
        }
    }

    fun onTrackRemoved(hmsTrackId: String, timestamp: Long = System.currentTimeMillis()) {
        Log.d(tag, "Track removed $hmsTrackId")
        finishTrack(timestamp, hmsTrackId, true)
    }
}

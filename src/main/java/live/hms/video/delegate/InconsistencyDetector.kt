package live.hms.video.delegate

import java.util.concurrent.ScheduledFuture
import live.hms.video.analytics.AnalyticsEventFactory
import live.hms.video.analytics.AnalyticsEventsService
import live.hms.video.error.ErrorFactory
import live.hms.video.error.HMSException
import live.hms.video.utils.HMSCoroutineScope
import live.hms.video.utils.HMSLogger
import live.hms.video.utils.defaultUnit

/**
 * This class detects inconsistencies in the [store] and reports them to the [analyticsService]
 *
 * Currently it does following:
 *  - [detectInconsistencies] - When a local/remote track is fetched but it's metadata is not found
 *  - [detectInconsistencies] - When a local/remote track is fetched but it's peer is not found
 *  - [detectInconsistencies] - When a local/remote trackMetadata is fetched but the track itself not found
 *  - [detectInconsistencies] - When a local/remote trackMetadata is fetched but the track's peer not found
 *  - [reportInconsistency] - to report the inconsistency with specific error
 *
 */

internal class InconsistencyDetector(
    private val analyticsService: AnalyticsEventsService,
    private val store: SdkStore,
) {

    /**
     * Non-null from the first successful start() until stop(); the cancel in the scheduled block
     * leaves it set.
     */
    private var task: ScheduledFuture<*>? = null

    private fun detectInconsistencies(): Boolean {
        // One timestamp for the whole pass, so every entry is measured against the same moment.
        val now = System.currentTimeMillis()
        val inconsistencies = mutableListOf<HMSException>()

        store.forEachTrack { track, seenAt ->
            // log error for missing metadata
            val trackData = store.getTrackMetadata(track.trackId)
            val hasMetadata = store.hasTrackId(track.trackId)
            val peer = store.getPeerByTrackId(track.trackId)
            // Entries seen within the last 5000 ms are skipped, because track, metadata and peer
            // may arrive at different times; for example, seenAt=10_000 is only checked once now
            // exceeds 15_000.
            if (now > seenAt + 5000L && !hasMetadata) {
                inconsistencies.add(
                    ErrorFactory.WebrtcErrors.TrackNotFoundInStoreError(
                        ErrorFactory.Action.NONE,
                        message = "Could not find track metadata for track=$track, peer=$peer",
                        stats = buildDebugStats(),
                    ),
                )
            }

            // log error for missing peer
            if (now > seenAt + 5000L && peer == null) {
                inconsistencies.add(
                    ErrorFactory.WebrtcErrors.PeerNotFoundError(
                        ErrorFactory.Action.NONE,
                        message = "Could not find peer for track=$track, trackData=$trackData",
                        stats = buildDebugStats(),
                    ),
                )
            }
        }

        store.forEachTrackMetadata { peerId, trackData, seenAt ->
            val track = store.getTrack(trackData.trackId)
            val peer = store.getPeer(peerId)

            // log if error for missing track in webrtc
            if (now > seenAt + 5000L && track == null) {
                inconsistencies.add(
                    ErrorFactory.WebrtcErrors.TrackNotFoundError(
                        ErrorFactory.Action.NONE,
                        message = "Could not find RTC Track for track-data=$trackData, peer=$peer",
                        stats = buildDebugStats(),
                    ),
                )
            }

            // log if error for missing peer
            if (now > seenAt + 5000L && peer == null) {
                inconsistencies.add(
                    ErrorFactory.WebrtcErrors.PeerNotFoundError(
                        ErrorFactory.Action.NONE,
                        message = "Could not find peer for track-data=$trackData, track=$track",
                        stats = buildDebugStats(),
                    ),
                )
            }
        }

        HMSLogger.d(TAG, "checkForInconsistency: inconsistencies=$inconsistencies stats=${buildDebugStats()}")

        inconsistencies.forEach {
            HMSLogger.e(TAG, it.description)
            reportInconsistency(it)
        }

        // True if at least one inconsistency was reported, which makes the scheduled block cancel
        // its task.
        return inconsistencies.isNotEmpty()
    }

    private fun reportInconsistency(exception: HMSException) {
        val event = AnalyticsEventFactory.consistencyFailedEvent(exception)
        analyticsService.addEvent(event)
        // Flushes after every event, so n inconsistencies in one pass cause n flushes.
        analyticsService.flush()
    }

    private fun buildDebugStats(): HashMap<String, Any> = hashMapOf(
        "trackStatesInfo.count" to store.getTrackMetadataCount(),
        "tracksToProcess.count" to store.getTrackCount(),
        "room.peers.count" to store.getPeerCount(),
    )

    /**
     * @param restart Stops the existing task (if present) and starts a new one
     */
    fun start(restart: Boolean = false) {
        if (task == null) {
            task = HMSCoroutineScope.scheduleWithFixedDelay(
                1000L,
                defaultUnit
            ) {
                if (detectInconsistencies()) {
                    // cancel(false) does not interrupt a run already in progress. Because task
                    // stays non-null, later start() calls without restart are ignored until stop()
                    // is called.
                    task?.cancel(false)
                }
            }
        } else {
            if (restart) {
                // stop() nulls task first, so the nested start() takes the scheduling branch
                // instead of recursing again.
                stop()
                start()
            } else {
                HMSLogger.e(TAG, "start: Ignoring this call as already an old task running")
            }
        }
    }

    fun stop() {
        task?.cancel(false)
        task = null
    }

    companion object {
        private const val TAG = "InconsistencyDetector"
    }
}

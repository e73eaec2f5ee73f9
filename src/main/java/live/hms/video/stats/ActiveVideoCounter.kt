/*
 * Counts the active video tracks and decides which subscribed video tracks stay at full quality
 * for a given allowed count. report sorts the tracks by priority, restores the first
 * allowedVideos, degrades the rest through the inherited updateTrack, and tells the analytics
 * generator each track's degraded flag. It then fires the collected update events and flushes the
 * analytics. By default the sorter reads the same active-track source that getCount counts.
 */
package live.hms.video.stats

import live.hms.video.delegate.SdkStore
import live.hms.video.sdk.managers.local.muteonphonecall.CentralTrackStatus
import live.hms.video.sdk.models.UpdateEvent
import live.hms.video.utils.HMSLogger

internal class ActiveVideoCounter(
    private val sdkStore: SdkStore,
    private val fireUpdates: (List<UpdateEvent>) -> Unit,
    private val centralTrackStatus: CentralTrackStatus,
    private val subscribeDegradationAnalyticsGenerator: SubscribeDegradationAnalyticsGenerator,
    private val videoTrackPrioritization: VideoTrackSorter = VideoTrackSorter(
        getAllActiveVideoTracks = centralTrackStatus::getAllActiveVideoTracks
    )
) : TrackDegrader(sdkStore), SuspendStatsSource {

    private val logTag = "ActiveVideoCounter"

    override suspend fun getCount(): Int {
        HMSLogger.d(logTag, "Getting total videos")

        // map is used only to log each track, so the count equals the number of active tracks; for
        // example, three active tracks give 3.
        val videoCount = centralTrackStatus.getAllActiveVideoTracks()
            .map { HMSLogger.d(logTag, "Including track $it") }
            .count()

        HMSLogger.d(logTag, "Videos found: $videoCount")

        return videoCount
    }

    override suspend fun report(allowedVideos: Int) {
        HMSLogger.d(logTag, "The allowed videos is $allowedVideos")

        val videosSortedByPriority = videoTrackPrioritization.sortTracks(sdkStore)

        HMSLogger.d(logTag, "Tracks sorted by priority")

        // Position decides the state: with allowedVideos 2 and four sorted tracks, indexes 0 and 1
        // are restored and 2 and 3 are degraded. A null from updateTrack, meaning no state change
        // or no peer or track in the store, is dropped.
        val updates = videosSortedByPriority.mapIndexedNotNull { index, track ->
            val updateEvent = if (index < allowedVideos) {
                updateTrack(false, track).also {
                    HMSLogger.d(track.tag, "Setting not degraded")
                    // Analytics gets a call for every track, even when updateTrack returned null
                    // because nothing changed.
                    subscribeDegradationAnalyticsGenerator.onDegradationChanged(
                        timestamp = System.currentTimeMillis(),
                        isDegraded = false,
                        trackId = track.trackId
                    )
                }
            } else {
                updateTrack(true, track).also {
                    HMSLogger.d(track.tag, "Setting degraded")
                    subscribeDegradationAnalyticsGenerator.onDegradationChanged(
                        timestamp = System.currentTimeMillis(),
                        isDegraded = true,
                        trackId = track.trackId,
                    )
                }
            }

            HMSLogger.d(logTag, "Degradation/Restoration applied.")

            updateEvent
        }

        // The list may be empty; analytics is flushed only after the events are fired.
        fireUpdates(updates)
        subscribeDegradationAnalyticsGenerator.flush()
    }
}

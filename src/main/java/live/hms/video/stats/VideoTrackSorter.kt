/*
 * Orders the currently active video tracks so that screenshares come first. Within each group,
 * tracks whose peer's roleChangeRequest has a higher priority come earlier.
 */
package live.hms.video.stats

import live.hms.video.delegate.SdkStore
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.VideoTrack2

/**
 * The supplier is called on every sortTracks call, so each result reflects the tracks active at
 * that moment.
 */
internal class VideoTrackSorter(getAllActiveVideoTracks: () -> Collection<VideoTrack2>) {

    companion object {
        // Screenshares come first; within each group, higher priority comes first.
        private fun compare(o1: TrackSorting, o2: TrackSorting): Int {
            return if (o1.isScreenshare && o2.isScreenshare) {
                o2.priority - o1.priority
            } else {
                if (o1.isScreenshare) {
                    -1
                } else if (o2.isScreenshare) {
                    1
                } else {
                    // For two camera tracks with priorities 2 and 5, this returns 5 - 2 = 3, which
                    // places the priority-5 track first.
                    o2.priority - o1.priority
                }
            }
        }
    }

    /**
     * Keys are computed once per track before sorting, so the store lookup is not repeated for
     * each comparison.
     */
    data class TrackSorting(
        val id: String,
        val isScreenshare: Boolean,
        val priority: Int,
        val track: VideoTrack2
    )

    private val videoTracksSupplier = getAllActiveVideoTracks
    private val comparator = Comparator<TrackSorting> { o1, o2 -> compare(o1, o2) }

    private fun priorityOf(sdkStore: SdkStore, track: HMSTrack): Int {
        // Defaults to 0 when no peer owns the track or the peer has no roleChangeRequest.
        return sdkStore.getPeerByTrackId(track.trackId)?.roleChangeRequest?.priority ?: 0
    }

    private fun isScreenshare(track: HMSTrack): Boolean {
        return track.source == "screen"
    }

    /**
     * sortedWith is stable, so tracks with equal keys keep the supplier's order.
     */
    fun sortTracks(sdkStore: SdkStore): List<VideoTrack2> {
        return videoTracksSupplier()
            .map { track ->
                TrackSorting(
                    id = track.trackId,
                    isScreenshare = isScreenshare(track),
                    priority = priorityOf(sdkStore, track),
                    track = track
                )
            }
            .sortedWith(comparator)
            .map { it.track }
    }
}

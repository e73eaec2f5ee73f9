/*
 * Switches a track between degraded and restored. When the flag actually changes, it builds a
 * TRACK_DEGRADED or TRACK_RESTORED event for the track's peer. updateTrack is the entry point and
 * returns null when the flag is unchanged.
 */
package live.hms.video.stats

import live.hms.video.delegate.SdkStore
import live.hms.video.media.settings.HMSSimulcastLayer
import live.hms.video.media.tracks.Track
import live.hms.video.media.tracks.VideoTrack2
import live.hms.video.sdk.models.UpdateEvent
import live.hms.video.sdk.models.enums.HMSTrackUpdate

internal open class TrackDegrader(private val sdkStore: SdkStore) {

    private fun isStateChanged(isDegraded: Boolean, track: Track): Boolean = isDegraded != track.isDegraded

    private fun applyDegradation(isDegraded: Boolean, track: Track) {
        track.isDegraded = isDegraded
        if (track is VideoTrack2) {
            if (isDegraded) {
                // A degraded video track subscribes to no simulcast layer, and a restored one goes
                // back to HIGH.
                track.simulcastLayer = HMSSimulcastLayer.NONE
            } else {
                track.simulcastLayer = HMSSimulcastLayer.HIGH
            }
        }
    }

    private fun buildTrackUpdate(track: VideoTrack2, isDegraded: Boolean): UpdateEvent.Track? {
        val degradeState = if (isDegraded) HMSTrackUpdate.TRACK_DEGRADED else HMSTrackUpdate.TRACK_RESTORED
        val peer = sdkStore.getPeerByTrackId(track.trackId)
        // If the store has no peer or track, no event is built, even though the flag and layer
        // have already been changed.
        return if (peer != null) {
            sdkStore.getTrack(track.trackId)?.let {
                UpdateEvent.Track(degradeState, it, peer)
            }
        } else {
            null
        }
    }

    fun updateTrack(isDegraded: Boolean, track: VideoTrack2): UpdateEvent.Track? {
        return if (isStateChanged(isDegraded, track)) {
            applyDegradation(isDegraded, track)
            buildTrackUpdate(track, isDegraded)
        } else null
    }
}

/*
 * Passes a local track whose mute state changed straight to the transport observer's
 * onTrackMuteChange.
 */
package live.hms.video.transport

import live.hms.video.media.tracks.HMSLocalTrack

internal class TrackMuteChangeListener(private val observer: TransportObserver) :
    (HMSLocalTrack) -> Unit {
    override fun invoke(track: HMSLocalTrack) {
        observer.onTrackMuteChange(track)
    }
}

/*
 * Function object that forwards each local track mute change to the transport observer's
 * onTrackMuteChange.
 */
package live.hms.video.transport

import live.hms.video.media.tracks.HMSLocalTrack

internal class TrackMuteChangeCallback(private val observer: TransportObserver):
    (HMSLocalTrack) -> Unit {

    override fun invoke(track: HMSLocalTrack) {
        observer.onTrackMuteChange(track)
    }
}

package live.hms.video.delegate

import live.hms.video.sdk.models.TrackModel

/**
 * Callback contract that delivers a batch of TrackModel objects as one array; it has no error
 * callback.
 */
interface TracksListener {
    fun onTracks(tracks: Array<TrackModel>)
}

/*
 * Holds one request to mute or unmute a track, optionally naming the requester.
 */
package live.hms.video.sdk.models.requests

import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.models.HMSPeerModel

internal data class HMSChangeTrackStateRequest(
    val track: HMSTrack,
    val requestedBy: HMSPeerModel?,
    val mute: Boolean
)

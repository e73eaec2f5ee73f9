/*
 * Callback contract for room events: room updates carry the local peer, peer updates carry the
 * affected peer, and track updates carry the local peer plus an array of tracks, while errors
 * arrive through the inherited exception listener.
 */
package live.hms.video.delegate

import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.models.HMSPeerModel
import live.hms.video.sdk.models.LocalPeer
import live.hms.video.sdk.models.enums.HMSPeerUpdate
import live.hms.video.sdk.models.enums.HMSRoomUpdate

interface RoomListener : HMSExceptionListener {
    fun onRoomUpdate(hmsRoomUpdate: HMSRoomUpdate, peer: LocalPeer)
    fun onPeerUpdate(peerUpdate: HMSPeerUpdate, peer: HMSPeerModel)
    fun onTrackUpdate(localPeer: LocalPeer, hmsTracks: Array<HMSTrack>)
}

/*
 * Defines a closed set of room change events, each a data class carrying the peer, track, role or
 * reason involved, so a receiver can handle them with an exhaustive when. The companion builds a
 * Track event for the local peer from a track's current mute state.
 */
package live.hms.video.sdk.models

import live.hms.video.delegate.SdkStore
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.models.enums.HMSPeerUpdate
import live.hms.video.sdk.models.enums.HMSRoomUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate

/**
 * This class is used for updating stakeholders such as delegates and listeners on every event which
 * change the underlying [HMSRoom]
 */
internal sealed class UpdateEvent {
    internal data class Peer(val type: HMSPeerUpdate, val peer: HMSPeerModel) : UpdateEvent()
    internal data class Track(val type: HMSTrackUpdate, val track: HMSTrack, val peer: HMSPeerModel) : UpdateEvent()
    internal data class Broadcast(val message: PeerRequest): UpdateEvent()
    internal data class Room(val type: HMSRoomUpdate): UpdateEvent()
    /**
     * requestedBy is nullable here and in the two events below, so a receiver must handle a change
     * with no requesting peer.
     */
    internal data class HMSRoleChangeRequest(val requestedBy: HMSPeerModel?,
                                             val suggestedRole: live.hms.video.sdk.models.roles.RoleChangeRequest,
                                             val token: String) : UpdateEvent()
    internal data class HMSPeerRemoved(val reason: String,
                                       val removedBy: HMSPeerModel?,
                                       val roomWasEnded: Boolean): UpdateEvent()
    internal data class HMSTrackStateUpdate(
        val track: HMSTrack,
        val requestedBy: HMSPeerModel?,
        val mute: Boolean
    ) : UpdateEvent()

    companion object {
        /**
         * Function used for creating a Track Update for local user such as audio, video mute/unmute
         */
        internal fun createTrackUpdate(changedTrack: HMSTrack, store: SdkStore): Track? {
            // Returns null, building no event, when the store has no local peer yet.
            val localHmsPeer: HMSPeerModel = store.getLocalHmsPeer() ?: return null

            // For example, a track whose isMute is true yields TRACK_MUTED; the flag is read once,
            // when the event is made.
            val updateType = if (changedTrack.isMute) HMSTrackUpdate.TRACK_MUTED else HMSTrackUpdate.TRACK_UNMUTED
            return Track(
                updateType,
                changedTrack,
                localHmsPeer
            )

        }
    }
}

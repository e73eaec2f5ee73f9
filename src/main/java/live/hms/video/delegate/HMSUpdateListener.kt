/*
 * Declares the callbacks the SDK uses to report room, peer and track updates, errors, alerts,
 * messages, role changes and reconnection; join hands an implementation to the delegate. Because
 * it extends HMSExceptionListener, implementers must also provide onFailure alongside onError.
 */
package live.hms.video.delegate

import live.hms.video.error.HMSException
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.models.Alert
import live.hms.video.sdk.models.HMSPeerModel
import live.hms.video.sdk.models.LocalPeer
import live.hms.video.sdk.models.PeerRequest
import live.hms.video.sdk.models.ServerNotification
import live.hms.video.sdk.models.enums.HMSPeerUpdate
import live.hms.video.sdk.models.enums.HMSRoomUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import live.hms.video.sdk.models.requests.RoleChangeEvent

/**
 * [HMSUpdateListener] is the listener interface for room, peer and track updates,
 * messages, role changes and errors.
 */
interface HMSUpdateListener : HMSExceptionListener {

    fun onRoomUpdate(roomUpdate: HMSRoomUpdate, localPeer: LocalPeer)

    fun onPeerUpdate(peerUpdate: HMSPeerUpdate, peer: HMSPeerModel)

    fun onTrackUpdate(trackUpdate: HMSTrackUpdate, track: HMSTrack, peer: HMSPeerModel)

    fun onError(error: HMSException)

    fun onAlert(notification: Alert)

    fun onRoomChanged(self: LocalPeer)

    /**
     * This is the only callback with a default body, so implementers may omit it; every other
     * callback must be overridden.
     */
    fun onNotification(notification: ServerNotification) {
        // Nothing to do by default
    }

    fun onMessage(message: PeerRequest)

    fun onRoleChange(request: RoleChangeEvent)

    fun onReconnected()
}

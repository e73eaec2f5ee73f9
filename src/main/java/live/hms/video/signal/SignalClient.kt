/*
 * Declares every request the transport can make over signalling. The suspend calls must run inside
 * a coroutine, while updateTracks, sendAnswer, sendTrickle and sendAnalytics are plain calls
 * usable from any code.
 */
package live.hms.video.signal

import live.hms.video.analytics.AnalyticsEvent
import live.hms.video.analytics.AnalyticsTransport
import live.hms.video.connection.models.HMSSessionDescription
import live.hms.video.connection.models.IceCandidateWithRole
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.HMSTrackType
import live.hms.video.sdk.models.EventMessage
import live.hms.video.sdk.models.PeerMessage
import live.hms.video.sdk.models.SignalEvent
import live.hms.video.signal.model.SignalMessage

/**
 * The signalling connection: the requests the SDK sends to the server. Analytics events sent to
 * it go over the same connection.
 */
interface SignalClient : AnalyticsTransport {
    val isConnected: Boolean
    suspend fun open(endpoint: String)
    /**
     * Sends the publish offer along with the join; HMSTransport applies the returned description
     * as the publish connection's remote description.
     */
    suspend fun join(name: String, metadata: String, serverSubDegrade: Boolean, offer: HMSSessionDescription): HMSSessionDescription
    suspend fun close()
    suspend fun leave()
    fun updateTracks(tracks: List<EventMessage.Track>)
    suspend fun broadcast(message: SignalMessage)
    /**
     * Renegotiates publishing once joined; HMSTransport passes every current local track as
     * retainTracks and applies the returned answer.
     */
    suspend fun offer(offer: HMSSessionDescription, retainTracks: List<EventMessage.Track>): HMSSessionDescription
    fun sendAnswer(answer: HMSSessionDescription)
    fun sendTrickle(trickle: IceCandidateWithRole)
    suspend fun changeRole(peerToken: String, role: String)
    suspend fun requestRoleChange(role: String, isForced: Boolean, peerToEdit: String)
    suspend fun startRtmp(request: PeerMessage)
    suspend fun startHls(request: SignalEvent)
    suspend fun stopHls(request: SignalEvent?)
    suspend fun sendPeerLeave(peer: String, reason: String)
    suspend fun changeTrackMuteState(isMute: Boolean, type: HMSTrackType?, source: String, roles: List<String>, peerToEdit: String)
    suspend fun endRoom(reason: String, lock: Boolean): Boolean
    suspend fun updatePeerName(name: String)
    suspend fun updatePeerMetadata(metadata: String)
    suspend fun stopRtmpAndRecording()
    suspend fun requestTrackUpdate(track: HMSTrack, peerId: String, mute: Boolean)
    fun sendAnalytics(event: AnalyticsEvent)

    /**
     * onEvent is implemented here once, so every implementation routes analytics through
     * sendAnalytics without overriding it.
     */
    override fun onEvent(event: AnalyticsEvent) = sendAnalytics(event)
}

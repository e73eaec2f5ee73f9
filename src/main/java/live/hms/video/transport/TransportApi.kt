/*
 * Declares the transport's operations: connecting and joining a room; creating, filtering and
 * removing tracks; peer and role control; ending the room; HLS and RTMP streaming; broadcasts; and
 * stats retrieval. Nearly all are suspend functions, so callers must run them in a coroutine.
 * isConnected, updateAnalyticsParams and getEventLogger are plain calls.
 */
package live.hms.video.transport

import android.app.Notification
import android.content.Context
import android.content.Intent
import live.hms.video.analytics.AnalyticsEventsService
import live.hms.video.error.HMSException
import live.hms.video.media.settings.HMSSettings
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.HMSTrackType
import live.hms.video.sdk.models.AnalyticsTracker
import live.hms.video.sdk.models.PeerMessage
import live.hms.video.sdk.models.SignalEvent
import live.hms.video.sdk.models.enums.RetrySchedulerState
import live.hms.video.signal.config.InitConfig
import live.hms.video.signal.model.SignalMessage
import org.webrtc.RTCStatsReport

interface TransportApi {

    suspend fun startHls(event: SignalEvent)
    suspend fun changeTrackState(track: HMSTrack, peerId: String, value: Boolean)
    suspend fun removePeer(peerId: String)
    suspend fun resetState()
    suspend fun changeTrackMuteState(mute: Boolean, type: HMSTrackType, peerId: String, roles: MutableList<String>, source: String?)
    /**
     * Unlike the neighbouring control calls, this one returns a Boolean outcome instead of Unit.
     */
    suspend fun endRoom(reason: String, lock: Boolean): Boolean
    suspend fun retryConnection()
    suspend fun startRtmp(request: PeerMessage)
    suspend fun stopHls(event: SignalEvent)
    suspend fun leavePeer(peerId: String)
    suspend fun sendPeerLeave(peerId: String, reason: String)
    suspend fun broadcast(message: SignalMessage)
    suspend fun finishJoin()
    suspend fun getSubscribeStats(): RTCStatsReport
    fun isConnected(): Boolean

    /**
     * Every parameter defaults to null, so callers can name only some of them.
     */
    fun updateAnalyticsParams(
        token: String? = null,
        endpoint: String? = null,
        userId: String? = null
    )

    @Throws(HMSException::class)
    suspend fun createLocalTrack(context: Context, settings: HMSSettings, type: HMSTrackType) : HMSTrack?
    suspend fun removeLocalTrack(track : HMSTrack?)
    suspend fun getPublishStats(): RTCStatsReport

    suspend fun createScreenTrack(context : Context, settings : HMSSettings, data: Intent?, foregroundServiceNotification: Notification?) : HMSTrack
    suspend fun requestRoleChange(peerId: String, role : String , force: Boolean)

    fun getEventLogger() : AnalyticsEventsService
    suspend fun join(token: String,
                                peerId: String,
                                name: String,
                                metadata: String,
                                serverSubDegrade: Boolean,
                                endpoint: String)
    suspend fun changeRole(peerId: String, toRole: String)
    suspend fun removeTracks(tracks : Array<HMSTrack>)
    /**
     * Returns the InitConfig for the session. When omitted, endpoint falls back to the fixed init
     * address and retrySchedulerState falls back to PREVIEW.
     */
    @Throws(HMSException::class)
    suspend fun connect(authToken: String, endpoint: String = "https://prod-init.example/init", userId: String, retrySchedulerState: RetrySchedulerState = RetrySchedulerState.PREVIEW, analyticsTracker: AnalyticsTracker
    ): InitConfig

    /**
     * Returns a list rather than an array, and is declared to throw HMSException.
     */
    @Throws(HMSException::class)
    suspend fun filterTracks(tracks: Array<HMSTrack>) : List<HMSTrack>

}

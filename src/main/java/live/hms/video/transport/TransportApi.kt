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

/**
 * Operations the SDK runs against the transport; most suspend and several declare HMSException.
 */
interface TransportApi {

    suspend fun updateSession(event: SignalEvent)
    suspend fun changeTrackState(track: HMSTrack, peerId: String, value: Boolean)
    suspend fun removePeer(peerId: String)
    suspend fun resetState()
    suspend fun updateTrackStatus(mute: Boolean, type: HMSTrackType, peerId: String, unmutedTracks: MutableList<String>, muteAllTracks: String?)
    suspend fun checkPermission(permission: String, strict: Boolean): Boolean
    suspend fun retryConnection()
    suspend fun onRoleChange(msg: PeerMessage)
    suspend fun reconnectWith(event: SignalEvent)
    suspend fun leavePeer(peerId: String)
    suspend fun sendPeerMessage(peerId: String, message: String)
    suspend fun handleSignalEvent(event: SignalMessage)
    suspend fun finishJoin()
    suspend fun getStats(): RTCStatsReport
    fun isConnected2(): Boolean

    /**
     * Every parameter defaults to null, so callers can pass any subset.
     */
    fun updateAnalyticsParams(
        token: String? = null,
        endpoint: String? = null,
        userId: String? = null
    )

    @Throws(HMSException::class)
    suspend fun createLocalTrack(context: Context, settings: HMSSettings, type: HMSTrackType) : HMSTrack?
    suspend fun removeLocalTrack(track : HMSTrack?)
    suspend fun getRemoteStats(): RTCStatsReport

    suspend fun createScreenTrack(context : Context, settings : HMSSettings, data: Intent?, foregroundServiceNotification: Notification?) : HMSTrack
    suspend fun setTrackMute(trackId: String, source : String , mute: Boolean)

    fun getEventLogger() : AnalyticsEventsService
    suspend fun updateRoomState(roomId: String,
                                name: String,
                                customerID: String,
                                customerDescription: String,
                                enabled: Boolean,
                                data: String)
    suspend fun changeRole(peerId: String, toRole: String)
    suspend fun removeTracks(tracks : Array<HMSTrack>)
    /**
     * The endpoint defaults to a fixed init URL and the retry state to PREVIEW; the init config is
     * returned.
     */
    @Throws(HMSException::class)
    suspend fun connect(authToken: String, endpoint: String = "https://prod-init.example/init", userId: String, retrySchedulerState: RetrySchedulerState = RetrySchedulerState.PREVIEW, analyticsTracker: AnalyticsTracker
    ): InitConfig

    @Throws(HMSException::class)
    suspend fun filterTracks(tracks: Array<HMSTrack>) : List<HMSTrack>

}

/*
 * Drives a room connection through its states: connect fetches the init config, builds the publish
 * and subscribe peer connections with its ICE servers and opens signalling; join then publishes
 * the local tracks and exchanges the publish offer and answer. connect must come before join and
 * before any call that touches the lateinit connections. The saved connect and join arguments let
 * retryConnection replay both steps after signalling drops, and leavePeer or resetState clears
 * them, disposing the local tracks. Other room actions pass straight to the signal service.
 */
package live.hms.video.transport

import android.Manifest
import android.app.Notification
import android.content.Context
import android.content.Intent
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import live.hms.video.analytics.AnalyticsEventsService
import live.hms.video.connection.models.ConnectionConfig
import live.hms.video.connection.models.HMSSessionDescription
import live.hms.video.connection.publish.PublishCallback
import live.hms.video.connection.publish.PublishConnection
import live.hms.video.connection.subscribe.RemoteTrackFactory
import live.hms.video.connection.subscribe.SubscribeConnection
import live.hms.video.error.HMSException
import live.hms.video.media.settings.AudioTrackSettings
import live.hms.video.media.settings.HMSSettings
import live.hms.video.media.settings.HMSVideoTrackSettings
import live.hms.video.media.tracks.AudioHMSTrack
import live.hms.video.media.tracks.HMSLocalTrack
import live.hms.video.media.tracks.HMSStream
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.HMSTrackType
import live.hms.video.observers.HMSPeerConnectionFactory
import live.hms.video.observers.IceServerFactory
import live.hms.video.observers.MediaConstraintsFactory
import live.hms.video.sdk.managers.local.muteonphonecall.CentralTrackStatus
import live.hms.video.sdk.models.AnalyticsTracker
import live.hms.video.sdk.models.EventMessage
import live.hms.video.sdk.models.PeerMessage
import live.hms.video.sdk.models.SignalEvent
import live.hms.video.sdk.models.enums.RetrySchedulerState
import live.hms.video.signal.config.InitConfig
import live.hms.video.signal.config.InitService
import live.hms.video.signal.jsonrpc.JSONRpcSignal
import live.hms.video.signal.model.SignalMessage
import live.hms.video.stream.local.HMSStreamHelper
import live.hms.video.stream.local.LocalStream
import live.hms.video.transport.models.TransportState
import live.hms.video.utils.HMSLogger
import live.hms.video.utils.PermissionChecker
import live.hms.video.utils.UuidGenerator
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.RTCStatsReport

/**
 * The SDK's connection to a room: the init call, the signalling WebSocket, and the publish and
 * subscribe peer connections with their ICE candidates. A lost signalling connection is retried.
 */
internal class HMSTransport(
    val observer: TransportObserver,
    private val eventLogger: AnalyticsEventsService,
    val centralTrackStatus: CentralTrackStatus,
) : TransportApi {

    /**
     * Volatile so each write is visible to readers on other threads. Connect moves it to
     * Connecting then Connected, join to Joined, and reset to Disconnected; the retry path passes
     * through Reconnecting, and the scheduler's failure callback sets Failed.
     */
    @Volatile
    var state = TransportState.Disconnected

    /**
     * True only while leavePeer runs.
     */
    @Volatile
    var isTearingDown = false

    /**
     * Built once per transport and reused by every connect, including reconnects; only the peer
     * connections are rebuilt.
     */
    val signalService = JSONRpcSignal(SignalObserver(this))
    /**
     * Both connections are assigned by internalConnect; reading either one earlier throws
     * UninitializedPropertyAccessException, which is why leavePeer checks isInitialized first.
     */
    lateinit var publishConnection: PublishConnection
    lateinit var subscribeConnection: SubscribeConnection
    val pendingCallbacks = ConcurrentHashMap<String, PendingCallback>()
    /**
     * When the scheduler gives up, the transport is marked Failed and the observer hears the state
     * change before the failure itself.
     */
    val retryScheduler = RetryScheduler { _, error ->
        state = TransportState.Failed
        observer.onStateChanged(TransportState.Failed, error)
        observer.onFailure(error)
    }
    /**
     * Returns true whenever retryConnection returns, even after an early return with no saved
     * connect arguments; an exception propagates instead of yielding false.
     */
    val retrySignalDisconnectTask: suspend () -> Boolean = { retryConnection(); true }

    /**
     * Token, endpoint and user id of the last successful connect, in that order; cleared by
     * resetState, so retryConnection does nothing before a connect or after a leave.
     */
    private var connectArgs: Triple<String, String, String>? = null
    /**
     * Set only after a join completes; its presence tells retryConnection to join again after
     * reconnecting.
     */
    private var joinArgs: ConnectionConfig? = null
    /**
     * Created lazily by localStream() and dropped by resetState, so tracks made between two resets
     * share one stream.
     */
    private var localStream: LocalStream? = null
    /**
     * Every local track this transport created and still owns; internalJoin publishes them,
     * negotiatePublish reports them and resetState disposes their native tracks.
     */
    private val localTracks = mutableListOf<HMSLocalTrack>()

    class PendingCallback(val deferred: CompletableDeferred<Boolean>?)

    override suspend fun connect(
        authToken: String,
        endpoint: String,
        userId: String,
        retrySchedulerState: RetrySchedulerState,
        analyticsTracker: AnalyticsTracker
    ): InitConfig {
        HMSLogger.d(TAG, "connect: state=${retrySchedulerState.getCurrentState()} endpoint=$endpoint")
        // Runs before the task so the analytics token and user id are set even when connecting
        // fails.
        updateAnalyticsParams(authToken, endpoint, userId)
        // connect returns whatever holder.element holds once the task finishes, so the task must
        // store the config there.
        val holder = Ref.ObjectRef<InitConfig>()
        try {
            ConnectTaskCoroutine(holder, this, authToken, endpoint, userId).invoke()
        } catch (e: HMSException) {
            // Only HMSException marks the transport Failed here; any other exception passes
            // through with the state as the task left it.
            state = TransportState.Failed
            throw e
        }
        return holder.element
    }

    suspend fun internalConnect(authToken: String, endpoint: String, userId: String): InitConfig {
        // Connecting is set first; if the init call or opening signalling throws, this method
        // leaves the state at Connecting and connectArgs as they were.
        state = TransportState.Connecting
        val config = InitService.fetchInitConfig(authToken, url = endpoint)
        // A server with both username and credential becomes a TURN server, anything else STUN, so
        // a username without a credential yields STUN. A missing rtcConfig or iceServers list
        // gives no ICE servers at all.
        val iceServers = config.rtcConfig?.iceServers.orEmpty().map {
            if (it.username != null && it.credential != null) IceServerFactory.createTurnServer(it.urls, it.username, it.credential)
            else IceServerFactory.createStunServer(it.urls)
        }
        val rtcConfig = PeerConnection.RTCConfiguration(iceServers)
        // Each connect builds new publish and subscribe connections with the same RTC
        // configuration, replacing any from an earlier connect; the subscribe side also gets the
        // observer and a RemoteTrackFactory over centralTrackStatus.
        publishConnection = PublishConnection(signalService, rtcConfig, object : PublishCallback {})
        subscribeConnection = SubscribeConnection(signalService, rtcConfig, observer, RemoteTrackFactory(centralTrackStatus))
        // Token and peer id are form-encoded into the query, so a user id "a b&c" becomes
        // peer_id=a+b%26c.
        signalService.open("${config.endpoint}?token=${encode(authToken)}&peer_id=${encode(userId)}")
        // The signal service joins the analytics transports only after it has opened; leavePeer
        // removes it again.
        eventLogger.addTransport(signalService)
        // Saved only after every step above has succeeded, so a retry replays a connect that has
        // completed once.
        connectArgs = Triple(authToken, endpoint, userId)
        state = TransportState.Connected
        return config
    }

    override suspend fun join(
        token: String,
        peerId: String,
        name: String,
        metadata: String,
        serverSubDegrade: Boolean,
        endpoint: String
    ) {
        // The caller passes the token, the peer id, the display name, the metadata, whether the
        // server degrades subscriptions, and the init endpoint, in that order.
        val config = ConnectionConfig(name, metadata, serverSubDegrade)
        JoinTaskCoroutine(this, token, peerId, config, false, MediaConstraintsFactory.createNoMediaConstraints()).invoke()
    }

    suspend fun internalJoin(
        token: String,
        peerId: String,
        config: ConnectionConfig,
        isPreview: Boolean,
        constraints: MediaConstraints
    ) {
        // isPreview shows up only in this log line; the join steps below are the same either way.
        HMSLogger.d(TAG, "join: peer=$peerId preview=$isPreview")
        // Tracks created before the join are attached to the publish connection first, so the
        // offer below includes them; on a retry this republishes them onto the rebuilt connection.
        localTracks.forEach { localStream?.publishTrack(publishConnection, it) }
        // The offer is set as local description before it is sent, and the answer is applied as
        // remote description afterwards, following the WebRTC offer and answer order.
        val offer = publishConnection.createOffer(constraints)
        publishConnection.setLocalDescription(offer)
        val answer = signalService.join(
            config.name, config.metadata, config.serverSubDegrade,
            HMSSessionDescription.fromSessionDescription(offer)
        )
        publishConnection.setRemoteDescription(answer.sessionDescription)
        // Candidates buffered in publishConnection.iceCandidates are added only now, since WebRTC
        // rejects remote candidates before a remote description exists; clearing the buffer stops
        // a later join from adding them twice.
        publishConnection.iceCandidates.forEach { publishConnection.addIceCandidate(it) }
        publishConnection.iceCandidates.clear()
        // Track details go to the server only when there are local tracks; a join with none sends
        // no update.
        if (localTracks.isNotEmpty()) signalService.updateTracks(localTracks.map { EventMessage.Track.create(it) })
        // joinArgs and Joined are set last, so a join that throws midway leaves both as they were.
        joinArgs = config
        state = TransportState.Joined
    }

    override suspend fun retryConnection() {
        // Returns at once if no connect has succeeded since the last reset.
        val (token, endpoint, userId) = connectArgs ?: return
        state = TransportState.Reconnecting
        // Traced after a join, the observer hears Reconnecting, the state passes Connecting and
        // Connected, internalJoin sets Joined, and the observer then hears Joined; with no prior
        // join it hears Connected.
        observer.onStateChanged(TransportState.Reconnecting, null)
        internalConnect(token, endpoint, userId)
        // The rejoin offers with ICE restart constraints instead of no-media ones, and passes an
        // empty token, which internalJoin never reads.
        joinArgs?.let { internalJoin("", userId, it, false, MediaConstraintsFactory.createIceRestartConstraints()) }
        // If any step above throws, the exception propagates and this final state report is
        // skipped.
        observer.onStateChanged(state, null)
    }

    override suspend fun leavePeer(peerId: String) {
        // Raised for the whole teardown; the finally block lowers it and resets state even if
        // leaving or closing throws, and the exception still propagates.
        isTearingDown = true
        try {
            eventLogger.removeTransport(signalService)
            signalService.leave()
            // The isInitialized checks let a leave before any connect skip connections that were
            // never built.
            if (::publishConnection.isInitialized) publishConnection.close()
            if (::subscribeConnection.isInitialized) subscribeConnection.close()
        } finally {
            resetState()
            isTearingDown = false
        }
    }

    override suspend fun resetState() {
        // Disposing ends the native tracks, so HMSTrack objects that callers still hold must not
        // be reused; resetState closes neither the connections nor signalling, which only
        // leavePeer does.
        localTracks.forEach { it.nativeTrack.dispose() }
        localTracks.clear()
        localStream = null
        // Clearing connectArgs and joinArgs makes any later retryConnection a no-op until the next
        // connect.
        connectArgs = null
        joinArgs = null
        state = TransportState.Disconnected
    }

    override suspend fun createLocalTrack(context: Context, settings: HMSSettings, type: HMSTrackType): HMSTrack? {
        val stream = localStream()
        val track = when (type) {
            // Missing audio or video settings yield null and nothing is recorded; otherwise the
            // permission is checked before the native track is built.
            HMSTrackType.AUDIO -> settings.audioSettings?.let {
                PermissionChecker().checkPermission(context, Manifest.permission.RECORD_AUDIO)
                AudioHMSTrack(HMSStreamHelper.createAudioTrack(it), HMSStream(stream.streamId))
            }
            HMSTrackType.VIDEO -> settings.videoSettings?.let {
                PermissionChecker().checkPermission(context, Manifest.permission.CAMERA)
                HMSStreamHelper.createVideoTrack(false)
                HMSStreamHelper.createLocalVideoTrack(context, it, eventLogger)
            }
        }
        // Unlike createScreenTrack, this only records the track; internalJoin publishes it, and no
        // negotiation runs here.
        track?.let { localTracks.add(it) }
        return track
    }

    override suspend fun createScreenTrack(context: Context, settings: HMSSettings, data: Intent?, foregroundServiceNotification: Notification?): HMSTrack {
        // Without video settings the screen uses HMSVideoTrackSettings(), 640x480 at 30 frames per
        // second; StopScreenshareFunction wraps the observer as the track's endScreenShare
        // callback.
        val track = HMSStreamHelper.createScreenShareTrack(
            context, data, settings.videoSettings ?: HMSVideoTrackSettings(), foregroundServiceNotification,
            StopScreenshareFunction(observer)
        )
        localTracks.add(track)
        // Publishing needs publishConnection, so calling this before connect throws; renegotiation
        // then happens only if the room is joined.
        localStream().publishTrack(publishConnection, track)
        negotiatePublish()
        return track
    }

    /**
     * Returns the existing stream, or makes one with a new session id and keeps it so later calls
     * reuse it.
     */
    private fun localStream() = localStream ?: LocalStream(HMSPeerConnectionFactory.factory.createLocalMediaStream(UuidGenerator.newSessionId()))
        .also { localStream = it }

    override suspend fun removeLocalTrack(track: HMSTrack?) {
        // Null tracks, remote tracks and tracks not in localTracks are ignored, so removing the
        // same track a second time does nothing.
        if (track !is HMSLocalTrack || !localTracks.remove(track)) return
        localStream?.unpublishTrack(publishConnection, track)
        // Screen tracks, found by source "screen", also stop the screen share; the native track is
        // not disposed here, only in resetState.
        if (track.source == "screen") HMSStreamHelper.stopScreenShare()
        negotiatePublish()
    }

    /**
     * Removes tracks one by one, so each removal runs its own renegotiation; three joined tracks
     * mean three offers.
     */
    override suspend fun removeTracks(tracks: Array<HMSTrack>) = tracks.forEach { removeLocalTrack(it) }

    /**
     * HMSTrack defines no equals, so membership is by identity and only the exact objects created
     * here pass.
     */
    override suspend fun filterTracks(tracks: Array<HMSTrack>): List<HMSTrack> = tracks.filter { it in localTracks }

    private suspend fun negotiatePublish() {
        // Before join there is nothing to renegotiate; internalJoin's offer carries the tracks, so
        // earlier changes go out with it.
        if (state != TransportState.Joined) return
        val offer = publishConnection.createOffer(MediaConstraintsFactory.createNoMediaConstraints())
        publishConnection.setLocalDescription(offer)
        // The offer lists every current local track, so the server sees the full set after each
        // add or remove.
        val answer = signalService.offer(HMSSessionDescription.fromSessionDescription(offer), localTracks.map { EventMessage.Track.create(it) })
        publishConnection.setRemoteDescription(answer.sessionDescription)
    }

    override suspend fun broadcast(message: SignalMessage) = signalService.broadcast(message)
    override suspend fun changeTrackState(track: HMSTrack, peerId: String, value: Boolean) = signalService.requestTrackUpdate(track, peerId, value)
    override suspend fun removePeer(peerId: String) = sendPeerLeave(peerId, "")
    override suspend fun sendPeerLeave(peerId: String, reason: String) = signalService.sendPeerLeave(peerId, reason)
    /**
     * A null source is sent as an empty string, and the arguments are reordered to the signal
     * service's order with the peer last.
     */
    override suspend fun changeTrackMuteState(mute: Boolean, type: HMSTrackType, peerId: String, roles: MutableList<String>, source: String?) =
        signalService.changeTrackMuteState(mute, type, source ?: "", roles, peerId)
    override suspend fun endRoom(reason: String, lock: Boolean) = signalService.endRoom(reason, lock)
    override suspend fun startRtmp(request: PeerMessage) = signalService.startRtmp(request)
    override suspend fun startHls(event: SignalEvent) = signalService.startHls(event)
    override suspend fun stopHls(event: SignalEvent) = signalService.stopHls(event)
    /**
     * Arguments are reordered: role, force flag, then the peer id.
     */
    override suspend fun requestRoleChange(peerId: String, role: String, force: Boolean) = signalService.requestRoleChange(role, force, peerId)
    override suspend fun changeRole(peerId: String, toRole: String) = signalService.changeRole(peerId, toRole)
    /**
     * Finishing a join only flushes pending analytics events.
     */
    override suspend fun finishJoin() = eventLogger.flush()
    /**
     * Both stats calls read the lateinit connections, so connect must have run first.
     */
    override suspend fun getSubscribeStats(): RTCStatsReport = subscribeConnection.getStats()
    override suspend fun getPublishStats(): RTCStatsReport = publishConnection.getStats()
    override fun isConnected() = signalService.isConnected
    override fun getEventLogger() = eventLogger

    override fun updateAnalyticsParams(token: String?, endpoint: String?, userId: String?) {
        // Only the user id goes into the session info; a null token keeps the previous token
        // rather than clearing it.
        eventLogger.setSessionInfo(null, null, userId)
        token?.let { eventLogger.token = it }
    }

    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")

    companion object {
        private const val TAG = "HMSTransport"
    }
}

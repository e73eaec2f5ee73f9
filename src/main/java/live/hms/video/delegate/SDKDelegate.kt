/*
 * Owns the pieces one room session uses (transport, analytics, audio manager and stats monitor)
 * and acts as the transport's observer. Room notifications arrive in onMessage; handle turns each
 * one into store changes plus UpdateEvents, which go to updateBatcher, and fireUpdates hands such
 * lists to the update listener. App requests run on HMSCoroutineScope through request, which
 * passes an HMSException to the listener. joined, set from outside through setJoined, decides
 * whether a newly set stats listener starts at once or waits for roomMonitors.start. leave always
 * ends in tearDownSDKDelegate, even when it fails.
 */
package live.hms.video.delegate

import android.app.Notification
import android.content.Context
import android.content.Intent
import com.google.gson.JsonObject
import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import live.hms.video.analytics.AnalyticsEventFactory
import live.hms.video.analytics.AnalyticsEventsService
import live.hms.video.analytics.DegradationListener
import live.hms.video.audio.HMSAudioManager
import live.hms.video.connection.stats.StatsListener
import live.hms.video.error.ErrorFactory
import live.hms.video.features.Feature
import live.hms.video.error.HMSException
import live.hms.video.media.settings.HMSLogSettings
import live.hms.video.media.settings.HMSSettings
import live.hms.video.media.tracks.HMSAudioTrack
import live.hms.video.media.tracks.HMSLocalTrack
import live.hms.video.media.tracks.HMSStream
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.HMSTrackType
import live.hms.video.media.tracks.VideoTrack2
import live.hms.video.network.quality.NetworkQualityListener
import live.hms.video.observers.HMSPeerConnectionFactory
import live.hms.video.recording.BrowserRecording
import live.hms.video.recording.HlsRecording
import live.hms.video.recording.RecordingConfig
import live.hms.video.recording.SfuRecording
import live.hms.video.sdk.managers.DegradationRunState
import live.hms.video.sdk.managers.local.muteonphonecall.CentralTrackStatus
import live.hms.video.sdk.managers.local.muteonphonecall.audiofocus.AudioFocusState
import live.hms.video.sdk.managers.local.muteonphonecall.audiofocus.audioFocusFlow
import live.hms.video.sdk.models.AnalyticsTracker
import live.hms.video.sdk.models.EVENT_TYPE
import live.hms.video.sdk.models.EventMessage
import live.hms.video.sdk.models.HMSPeerModel
import live.hms.video.sdk.models.JoinConfig
import live.hms.video.sdk.models.LocalPeer
import live.hms.video.sdk.models.MessageRequest
import live.hms.video.sdk.models.PeerMessage
import live.hms.video.sdk.models.PeerRequest
import live.hms.video.sdk.models.PreviewRequest
import live.hms.video.sdk.models.RecordingType
import live.hms.video.sdk.models.RemotePeer
import live.hms.video.sdk.models.SignalEvent
import live.hms.video.sdk.models.UpdateEvent
import live.hms.video.sdk.models.enums.HMSAnalyticsEventLevel
import live.hms.video.sdk.models.enums.HMSPeerUpdate
import live.hms.video.sdk.models.enums.HMSRoomUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import live.hms.video.sdk.models.requests.RoleChangeEvent
import live.hms.video.sdk.models.roles.RoleChangeRequest
import live.hms.video.signal.config.InitConfig
import live.hms.video.stats.ActiveVideoCounter
import live.hms.video.stats.SubscribeDegradationAnalyticsGenerator
import live.hms.video.stats.TrackDegradation
import live.hms.video.stats.WebRtcStatsMonitor
import live.hms.video.transport.HMSTransport
import live.hms.video.transport.TransportApi
import live.hms.video.transport.TransportObserver
import live.hms.video.transport.models.TransportState
import live.hms.video.utils.HMSCoroutineScope
import live.hms.video.utils.HMSLogger

/**
 * Carries out what HMSSDK is asked: preview, join and leave through the transport, the other
 * requests through the signalling server, and the room notifications back to the listeners.
 */
internal class SDKDelegate(
    private val context: Context,
    internal val hmsSettings: HMSSettings,
    private val logSettings: HMSLogSettings,
    val sdkStore: SdkStore,
    level: HMSAnalyticsEventLevel,
) : TransportObserver, DegradationListener {

    /**
     * The transport, the tracker and the peer connection factory share this one events service, so
     * all of a session's analytics go through it.
     */
    private val eventsService = AnalyticsEventsService(context, level)
    val analytics = AnalyticsTracker(eventsService)
    private val centralTrackStatus = CentralTrackStatus()
    /**
     * Passing this makes the delegate the transport's observer. centralTrackStatus is also used by
     * addOrUpdateTrack and the degradation counter.
     */
    private val transport = HMSTransport(this, eventsService, centralTrackStatus)
    val transportApi: TransportApi = transport
    private val audioManager = HMSAudioManager(context)
    /**
     * rtcStatsObserver, networkObserver and TrackDegradation all read statsMonitor.observe().
     */
    private val statsMonitor = WebRtcStatsMonitor(transportApi)
    internal val updateBatcher = UpdateBatcher()
    internal val muteManager = PhoneCallMuteManager(sdkStore)
    /**
     * The lambda reads joined each time it is called, so the observer sees the current state, not
     * the value at construction.
     */
    private val rtcStatsObserver = RtcStatsObserverUseCase(statsMonitor.observe(), sdkStore) { joined }
    private var degradation: TrackDegradation? = null
    /**
     * Starting roomMonitors starts the inconsistency detector and the stats readers together.
     * Closing it stops them, including any degradation that startStats began.
     */
    internal val roomMonitors = InconsistencyDetector(eventsService, sdkStore).let {
        Lifecycle({ it.start(); startStats() }, { it.stop(); rtcStatsObserver.close(); degradation?.close() })
    }
    private var focusJob: Job? = null
    /**
     * While started, every focus change becomes a call mute: PausedState mutes, and any other
     * state lifts the call mute. Closing only cancels the collecting job and leaves the mute as it
     * is.
     */
    internal val audioFocus = Lifecycle({
        focusJob = audioManager.audioFocusFlow(eventsService)
            .onEach { muteManager.setMutedOnCall(it == AudioFocusState.PausedState) }
            .launchIn(HMSCoroutineScope)
    }, { focusJob?.cancel() })
    /**
     * Closing lifts the call mute but leaves the user's own mute.
     */
    internal val phoneCallMuted = Closeable { muteManager.setMutedOnCall(false) }
    internal val degradationAnalytics = SubscribeDegradationAnalyticsGenerator(this)
    internal val networkObserver = NetworkObserverUseCase(statsMonitor.observe(), sdkStore) { joined }
    /**
     * Set by render just before the preview listener hears of the tracks.
     */
    val isPreviewNotified = AtomicBoolean(false)

    /**
     * Volatile so that a write through setJoined is seen by the observer lambdas on whichever
     * thread they run.
     */
    @Volatile
    private var joined = false
    private var reconnecting = false
    private var previewStarted = false
    private var config: InitConfig? = null
    private var pendingJob: Job? = null
    private var tracksListener: TracksListener? = null
    var listener: HMSUpdateListener? = null
        private set
    var previewListener: RoomListener? = null
        private set

    init {
        // The peer connection factory is set up once, before any track or connection is created.
        HMSPeerConnectionFactory.initialize(context, hmsSettings, eventsService)
    }

    val transportState get() = transport.state

    fun getAudioManager() = audioManager
    fun getServerConfig() = config
    fun setConfig(config: InitConfig?) {
        this.config = config
    }

    fun setJoined(joined: Boolean) {
        this.joined = joined
    }

    fun setReconnecting(reconnecting: Boolean) {
        this.reconnecting = reconnecting
    }

    fun setPreviewStarted(started: Boolean) {
        previewStarted = started
    }

    fun setTracksListener(listener: TracksListener?) {
        tracksListener = listener
        // A newly set observer is told at once of every track already in the store.
        notifyTracks()
    }

    /** Hands the observer every track the store holds. */
    private fun notifyTracks() = tracksListener?.onTracks(sdkStore.trackEntries.map { it.second.track }.toTypedArray())

    fun setPreviewListener(listener: RoomListener?) {
        previewListener = listener
    }

    fun setUpdateListener(listener: HMSUpdateListener?) {
        this.listener = listener
    }

    /**
     * Same as setUpdateListener: one listener receives both kinds of notice.
     */
    fun setConnectionListener(listener: HMSUpdateListener?) = setUpdateListener(listener)

    /**
     * Setting a listener turns stats collection on, and passing null does not turn it off again.
     * Before the join, the observer starts later, in roomMonitors.start.
     */
    fun setStatsListener(listener: StatsListener?) {
        statsMonitor.enabled = true
        rtcStatsObserver.statsObserver = listener
        if (joined) rtcStatsObserver.startStatsObserver()
    }

    /**
     * Same rule as setStatsListener, for the network quality sender.
     */
    fun setNetworkQualityListener(listener: NetworkQualityListener?) {
        statsMonitor.enabled = true
        networkObserver.statsSender = listener
        if (joined) networkObserver.startNetworkObserver()
    }

    /** Starts the parts that read the connections' stats while the room is joined. */
    private fun startStats() {
        rtcStatsObserver.startStatsObserver()
        networkObserver.startNetworkObserver()
        // Degradation runs only when the server config has subscribeDegradation parameters and the
        // feature flag allows it; otherwise only the two observers start.
        val params = sdkStore.getConfig()?.subscribeParams?.subscribeDegradation ?: return
        if (sdkStore.getFeatureFlags()?.supports(Feature.SubscribeDegradation) != true) return
        val counter = ActiveVideoCounter(sdkStore, updateBatcher::add, centralTrackStatus, degradationAnalytics)
        // Kept in degradation so that closing roomMonitors can close it.
        degradation = TrackDegradation(
            counter, statsMonitor.observe(), params.packetLossThreshold.toLong(), 1000L, CoroutineScope(Dispatchers.Default),
            params.degradeGracePeriodSeconds, params.recoverGracePeriodSeconds, centralTrackStatus.statusFlow,
            { HMSLogger.d(TAG, "subscribe degradation active: $it") }, updateBatcher::add, sdkStore
        ).also { HMSCoroutineScope.launch { it.getCurrentVideosWithDegradationEnabled(1000L) { DegradationRunState.RUNNING } } }
    }

    fun getPendingJob(): Job? = pendingJob
    /**
     * Stored as a Job, so callers can cancel it but cannot read its result from here.
     */
    fun setPendingJob(job: Deferred<*>) {
        pendingJob = job
    }

    suspend fun runPreviewJob() = preview(HMSCoroutineScope)

    /**
     * Only logs; transport state is acted on in onStateChanged.
     */
    fun onTransportStateChange() {
        HMSLogger.d(TAG, "transport state: ${transport.state}")
    }

    // ============ PREVIEW, JOIN, LEAVE ============

    suspend fun preview(config: PreviewRequest, listener: RoomListener) {
        // If the local peer cannot be initialized, the preview fails at once and nothing else
        // starts.
        try {
            sdkStore.initLocalPeer(config)
        } catch (e: HMSException) {
            listener.onFailure(e)
            return
        }
        setPreviewStarted(true)
        analytics.setPreviewing(true)
        analytics.trackEvent(EVENT_TYPE.PREVIEW_CALL)
        PreviewCoroutine(sdkStore.getLocalHmsPeer(), this, listener, config).invoke(HMSCoroutineScope)
    }

    /** Makes the local tracks and hands them to the preview listener. */
    suspend fun render(request: PreviewRequest, settings: HMSSettings, store: SdkStore, previewer: RoomListener?, state: TransportState, cancel: () -> Unit) {
        // Without a local peer, the preview ends through cancel and no tracks are made.
        val room = store.getLocalPeer() ?: return cancel()
        // A type for which createLocalTrack returns null is left out, so the listener may get
        // fewer than two tracks.
        val tracks = listOf(HMSTrackType.AUDIO, HMSTrackType.VIDEO).mapNotNull { transportApi.createLocalTrack(context, settings, it) }
        tracks.forEach { addLocalTrack(it) }
        HMSLogger.d(TAG, "preview of ${request.name}: transport $state, tracks $tracks")
        // Preview analytics are reported, and the previewing flag is cleared, only once the tracks
        // exist.
        analytics.report(true)
        analytics.setPreviewing(false)
        isPreviewNotified.set(true)
        // ROOM_JOINED tells the preview listener that the local room is ready; it does not mean
        // the room was joined.
        previewer?.onRoomUpdate(HMSRoomUpdate.ROOM_JOINED, room)
        previewer?.onTrackUpdate(room, tracks.toTypedArray())
    }

    suspend fun join(config: PreviewRequest, listener: HMSUpdateListener) {
        try {
            sdkStore.initLocalPeer(config)
        } catch (e: HMSException) {
            listener.onFailure(e)
            return
        }
        // Set before the join, so failures the transport reports during it reach this listener
        // through onFailure.
        setUpdateListener(listener)
        analytics.trackEvent(EVENT_TYPE.JOIN_CALL)
        val room = sdkStore.getLocalPeer()!!
        // Continues in the three-argument join with the token, endpoint, name and user data.
        join(JoinConfig(config.token, config.initEndpoint, config.name, config.userData), room, listener)
    }

    /**
     * Notifies in this order: room joined, then the local peer as joined.
     */
    suspend fun finishJoin(room: LocalPeer) {
        transportApi.finishJoin()
        analytics.report(true)
        listener?.onRoomUpdate(HMSRoomUpdate.ROOM_JOINED, room)
        // The local peer's PEER_JOINED is skipped when the store has no peer model for it.
        sdkStore.getLocalHmsPeer()?.let { listener?.onPeerUpdate(HMSPeerUpdate.PEER_JOINED, it) }
    }

    @Throws(HMSException::class)
    suspend fun leave() {
        try {
            // An empty id is sent when there is no local peer.
            transport.leavePeer(sdkStore.getLocalPeerId() ?: "")
        } catch (e: HMSException) {
            throw e
        } catch (e: Exception) {
            // Any other failure is wrapped as a LEAVE HMSException, so callers catch a single
            // type.
            throw ErrorFactory.Generic.create(ErrorFactory.Action.LEAVE, e.message ?: "Leave failed")
        } finally {
            // Runs on success and failure alike, so even a failed leave tears the delegate down.
            tearDownSDKDelegate()
        }
    }

    /**
     * Used for leaves the SDK starts itself, such as after a removal; an HMSException is logged
     * rather than thrown.
     */
    suspend fun leaveMeeting() {
        try {
            leave()
        } catch (e: HMSException) {
            HMSLogger.w(TAG, "leaveMeeting: ${e.message}")
        }
    }

    // ============ REQUESTS ============

    private fun request(listener: HMSExceptionListener, action: suspend () -> Unit) {
        // Every request method returns before the server answers. Only an HMSException reaches
        // onFailure; any other exception escapes inside the coroutine.
        HMSCoroutineScope.launch {
            try {
                action()
            } catch (e: HMSException) {
                listener.onFailure(e)
            }
        }
    }

    /**
     * onSuccess runs only after action has returned normally, so one request never gets both
     * calls.
     */
    private fun request(listener: SuccessListener, action: suspend () -> Unit) =
        request(listener as HMSExceptionListener) { action(); listener.onSuccess() }

    fun stopHLSStreaming(event: SignalEvent?, listener: SuccessListener) =
        request(listener) { transport.signalService.stopHls(event) }

    fun startHLSStreaming(event: SignalEvent, listener: SuccessListener) = request(listener) { transportApi.startHls(event) }
    fun startRtmpOrRecording(message: PeerMessage, listener: SuccessListener) = request(listener) { transportApi.startRtmp(message) }
    fun stopRtmpAndRecording(listener: SuccessListener) = request(listener) { transport.signalService.stopRtmpAndRecording() }
    fun changeMetadata(metadata: String, listener: SuccessListener) = request(listener) {
        transport.signalService.updatePeerMetadata(metadata)
        // The local copy changes only after the server has accepted the update.
        sdkStore.getLocalHmsPeer()?.metadata = metadata
    }
    fun changeName(name: String, listener: SuccessListener) = request(listener) {
        transport.signalService.updatePeerName(name)
        sdkStore.getLocalHmsPeer()?.name = name
    }
    /**
     * The room is ended on the server before the local leave, so a failed endRoom leaves this peer
     * joined.
     */
    fun endRoom(reason: String, lock: Boolean, listener: SuccessListener) =
        request(listener) { transportApi.endRoom(reason, lock); leave() }

    fun removePeer(peer: RemotePeer, reason: String, listener: SuccessListener) =
        request(listener) { transportApi.sendPeerLeave(peer.id, reason) }

    /**
     * A track whose peer the store does not know is sent with an empty peer id.
     */
    fun changeTrackState(track: HMSTrack, mute: Boolean, listener: SuccessListener) =
        request(listener) { transportApi.changeTrackState(track, sdkStore.getPeerByTrackId(track.trackId)?.id ?: "", mute) }

    /**
     * A null source is sent as "" and null roles as an empty list.
     */
    fun changeTrackStateForRoles(mute: Boolean, type: HMSTrackType?, source: String?, roles: List<String>?, listener: SuccessListener) =
        request(listener) { transport.signalService.changeTrackMuteState(mute, type, source ?: "", roles.orEmpty(), "") }

    fun changeRole(peer: HMSPeerModel, role: RoleChangeRequest, force: Boolean, listener: SuccessListener) {
        HMSCoroutineScope.launch {
            RoleChangeCoroutine(peer, this@SDKDelegate, role, force, listener).invoke(this)
            // Marked after RoleChangeCoroutine returns, whatever the coroutine told the listener.
            peer.setRoleChangeRequested(true)
        }
    }

    fun acceptRoleChange(request: PeerRequest, listener: SuccessListener) =
        request(listener) { transportApi.changeRole(request.token, request.role) }

    /**
     * The three send methods differ only in Recipient: empty for everyone, one peer, or a list of
     * roles.
     */
    fun sendBroadcastMessage(type: String, message: String, listener: ItemListener) =
        HMSCoroutineScope.launch { send(MessageRequest(message, type, MessageRequest.Recipient()), listener) }

    fun sendDirectMessage(type: String, message: String, peer: HMSPeerModel, listener: ItemListener) =
        HMSCoroutineScope.launch { send(MessageRequest(message, type, MessageRequest.Recipient(peer = peer)), listener) }

    fun sendMessageToRoles(type: String, message: String, roles: List<RoleChangeRequest>, listener: ItemListener) =
        HMSCoroutineScope.launch { send(MessageRequest(message, type, MessageRequest.Recipient(roles = roles)), listener) }

    fun isScreenSharing() = sdkStore.getLocalHmsPeer()?.auxiliaryTracks?.any { it.source == "screen" } ?: false

    fun startScreenshare(listener: SuccessListener, intent: Intent?, notification: Notification?) = request(listener) {
        val track = transportApi.createScreenTrack(context, hmsSettings, intent, notification)
        // The track is kept both in the peer's auxiliaryTracks and in the store, so
        // stopScreenshare can find it and remove it.
        sdkStore.getLocalHmsPeer()?.auxiliaryTracks?.add(track)
        addLocalTrack(track)
    }

    /** Keeps a local track in the store, so requests naming it find it. */
    private fun addLocalTrack(track: HMSTrack) {
        sdkStore.addTrack(track)
        // Track info is filed under the local peer's id, so addLocalTrack needs a local peer.
        sdkStore.addTrackInfo(EventMessage.Track.create(track), sdkStore.requireLocalPeerId())
    }

    fun stopScreenshare(listener: SuccessListener) = request(listener) {
        // With no screen track, track is null and the store is left as it is.
        val track = sdkStore.getLocalHmsPeer()?.auxiliaryTracks?.firstOrNull { it.source == "screen" }
        transportApi.removeLocalTrack(track)
        sdkStore.getLocalHmsPeer()?.auxiliaryTracks?.remove(track)
        track?.let { sdkStore.removeTrack(it) }
    }

    // ============ TRANSPORT OBSERVER ============

    override fun onMessage(message: JsonObject) {
        // Messages without a method are ignored, and missing or non-object params become an empty
        // object.
        val method = message.get("method")?.asString ?: return
        val params = message.get("params")?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
        val event = EventMessage.parse(method, params)
        // One notification type serves both HLS start and stop; the method name tells which, so
        // "on-hls-stop" sets started to false.
        if (event is EventMessage.HLSStateChangeNotification) event.started = method == "on-hls-start"
        updateBatcher.add(handle(event))
    }

    override fun onStateChanged(state: TransportState, error: HMSException?) {
        HMSLogger.d(TAG, "onStateChanged: $state $error")
        when (state) {
            TransportState.Reconnecting -> setReconnecting(true)
            // onReconnected is called only for a join that follows a Reconnecting state, so a
            // first join does not trigger it.
            TransportState.Joined -> if (reconnecting) listener?.onReconnected().also { setReconnecting(false) }
            // A failure that arrives without an error object is not reported.
            TransportState.Failed -> error?.let { listener?.onError(it) }
            else -> Unit
        }
    }

    override fun onFailure(error: HMSException) {
        // The join listener takes precedence; the preview listener hears a failure only when no
        // join listener is set.
        listener?.onFailure(error) ?: previewListener?.onFailure(error)
    }

    /**
     * A screen share that stops from outside is handled like a request, with the result going to
     * ScreenshareStopCallback.
     */
    override fun onStopScreenshare() = stopScreenshare(ScreenshareStopCallback())

    override fun onTrackMuteChange(track: HMSLocalTrack) {
        // A local mute change reaches the server as updated track metadata.
        transport.signalService.updateTracks(listOf(EventMessage.Track.create(track)))
    }

    override fun onVideoDegradation(recoveredAt: Long, trackID: String, degradedAt: Long, cumulativeDuration: Long, hidden: Boolean) {
        // Each degradation episode reported to this listener becomes one analytics event.
        eventsService.addEvent(AnalyticsEventFactory.videoDegradationEvent(recoveredAt, trackID, degradedAt, cumulativeDuration, hidden))
    }

    override fun flush() = eventsService.flush()

    /** Runs on HMSCoroutineScope, like the room notifications, so the two change peers in turn. */
    override fun onRemoteTrackRemoved(trackId: String) {
        HMSCoroutineScope.launch {
            // A track or peer the store no longer knows is ignored, so a second removal does
            // nothing.
            val track = sdkStore.getTrack(trackId) ?: return@launch
            val peer = sdkStore.getPeerByTrackId(trackId) ?: return@launch
            peer.auxiliaryTracks.remove(track)
            // Compared by identity, so a peer's main slot is cleared only when it holds this very
            // track.
            if (peer.audioTrack === track) peer.audioTrack = null
            if (peer.videoTrack === track) peer.videoTrack = null
            (track as? VideoTrack2)?.isRemoved = true
            // removeTrack also takes a video track out of degradation tracking.
            removeTrack(track)
            // Queued through updateBatcher like room notifications, rather than sent to the
            // listener directly.
            updateBatcher.add(listOf(UpdateEvent.Track(HMSTrackUpdate.TRACK_REMOVED, track, peer)))
        }
    }

    /** Updates the store from a room notification and returns what the app is told. */
    private fun handle(event: EventMessage): List<UpdateEvent> = when (event) {
        is EventMessage.PeerList -> event.peersArray().flatMap { addPeer(it) }.also {
            // PeerList also carries the room's session, recording and streaming state. These are
            // copied onto the local room without a room update notice, because room gets no update
            // type here.
            event.room?.let { room -> room { it.sessionId = room.sessionId; it.recording = room.recording; it.streaming = room.streaming } }
        }
        is EventMessage.PeerJoin -> addPeer(EventMessage.Peer(event.peerId, event.role, event.info, null, null))
        is EventMessage.PeerLeave -> sdkStore.getPeer(event.peerId)?.let { peer ->
            val tracks = listOfNotNull(peer.audioTrack, peer.videoTrack) + peer.auxiliaryTracks
            tracks.forEach { removeTrack(it) }
            sdkStore.removePeer(peer)
            // Each removed track is reported before the single PEER_LEFT.
            tracks.map { UpdateEvent.Track(HMSTrackUpdate.TRACK_REMOVED, it, peer) } + UpdateEvent.Peer(HMSPeerUpdate.PEER_LEFT, peer)
        }.orEmpty()
        is EventMessage.TrackMetadata -> sdkStore.getPeer(event.peer.peerId)?.let { peer ->
            event.tracksArray().mapNotNull { addOrUpdateTrack(peer, it) }
        }.orEmpty()
        is EventMessage.Peer -> sdkStore.getPeer(event.peerId)?.let { peer ->
            val updates = mutableListOf<UpdateEvent>()
            // Each changed field gives its own update: a new name together with new metadata gives
            // NAME_CHANGED, then METADATA_CHANGED.
            if (peer.name != event.info.userName) updates += UpdateEvent.Peer(HMSPeerUpdate.NAME_CHANGED, peer.also { it.name = event.info.userName })
            // Null metadata compares as "", so a peer whose metadata is "" reports no change.
            if (peer.metadata != (event.info.metadata ?: "")) updates += UpdateEvent.Peer(HMSPeerUpdate.METADATA_CHANGED, peer.also { it.metadata = event.info.metadata ?: "" })
            if (peer.roleChangeRequest?.name != event.role) {
                // A role missing from the configs keeps the previous request, but ROLE_CHANGED is
                // still reported and the requested flag cleared.
                peer.roleChangeRequest = sdkStore.getConfigs()[event.role] ?: peer.roleChangeRequest
                peer.setRoleChangeRequested(false)
                updates += UpdateEvent.Peer(HMSPeerUpdate.ROLE_CHANGED, peer)
            }
            updates
        }.orEmpty()
        is EventMessage.PolicyChange -> {
            sdkStore.setConfigs(event.rolesMap)
            // A local role name missing from the map sets the local config to null.
            sdkStore.setLocalConfig(event.rolesMap[event.roleName])
            val local = sdkStore.getLocalHmsPeer()
            // Compared before the new role is assigned; compared afterwards, the local peer would
            // never report a change.
            val changed = local != null && local.roleChangeRequest?.name != event.roleName
            local?.roleChangeRequest = event.rolesMap[event.roleName]
            // The non-null assertion holds, because changed is false whenever local is null.
            if (changed) listOf(UpdateEvent.Peer(HMSPeerUpdate.ROLE_CHANGED, local!!)) else emptyList()
        }
        is EventMessage.OnBroadcast ->
            listOf(UpdateEvent.Broadcast(PeerRequest(sdkStore.getPeer(event.peer.peerId), event.info.message, event.info.type)))
        is EventMessage.OnRoleChangeRequest -> sdkStore.getConfigs()[event.roleName]?.let {
            // A request naming a role that is not in the configs is dropped.
            listOf(UpdateEvent.HMSRoleChangeRequest(sdkStore.getPeer(event.requestedBy), it, event.token))
        }.orEmpty()
        is EventMessage.PeerRemoved -> listOf(UpdateEvent.HMSPeerRemoved(event.reason, sdkStore.getPeer(event.requestedByPeerId), event.roomWasEnded))
        is EventMessage.TrackUpdateRequest -> sdkStore.getTrack(event.trackId)?.let {
            // A request for a track the store does not know is dropped; the requesting peer may be
            // null when the store does not know it.
            listOf(UpdateEvent.HMSTrackStateUpdate(it, sdkStore.getPeer(event.requestedBy), event.isMute))
        }.orEmpty()
        is EventMessage.ChangeTrackMuteRequest -> sdkStore.trackEntries.map { it.second.track }.filter {
            // Only local tracks match. A null type or an empty source matches every track, and
            // type names are compared ignoring case, so "audio" matches AUDIO.
            it is HMSLocalTrack && (event.type == null || it.type.name.equals(event.type, true)) && (event.source.isNullOrEmpty() || it.source == event.source)
        }.map { UpdateEvent.HMSTrackStateUpdate(it, sdkStore.getPeer(event.requestedBy), event.mute) }
        is EventMessage.Recording -> room(HMSRoomUpdate.RECORDING_STATE_UPDATED) { room ->
            val (type, state) = when (event) {
                is EventMessage.Recording.Start -> event.type to BrowserRecording(event.error == null, event.startedAt, null)
                is EventMessage.Recording.Stop -> event.type to BrowserRecording(false, null, event.stoppedAt)
            }
            // Only the entry for the event's type changes; the other two are kept from the old
            // config.
            val old = room.recording ?: RecordingConfig(null, null, null)
            room.recording = when (type) {
                // SFU takes only enabled and startedAt from the browser-style state.
                RecordingType.SFU -> old.copy(sfu = SfuRecording(state.enabled, state.startedAt))
                RecordingType.BROWSER -> old.copy(browser = state)
                // HLS keeps the config it had before.
                RecordingType.HLS -> old.copy(hls = HlsRecording(state.enabled, state.startedAt, old.hls?.config))
            }
        }
        is EventMessage.RtmpState -> room(HMSRoomUpdate.RTMP_STATE_UPDATED) { room ->
            val rtmp = when (event) {
                is EventMessage.RtmpState.Start -> EventMessage.Rtmp(event.error == null, event.startedAt, null)
                is EventMessage.RtmpState.Stop -> EventMessage.Rtmp(false, room.streaming?.rtmp?.startedAt, event.stoppedAt)
            }
            // Existing HLS state is kept; with none, HLS is recorded as off with no variants.
            room.streaming = EventMessage.Streaming(rtmp, room.streaming?.hls ?: EventMessage.Hls(false, arrayListOf()))
        }
        is EventMessage.HLSStateChangeNotification -> room(HMSRoomUpdate.HLS_STATE_UPDATED) { room ->
            val hls = EventMessage.Hls(event.started && event.serverError == null, event.variants ?: arrayListOf())
            // HLS counts as running only when it has started without a server error; RTMP state is
            // kept as it was.
            room.streaming = EventMessage.Streaming(room.streaming?.rtmp ?: EventMessage.Rtmp(false, null, null), hls)
        }
        else -> emptyList()
    }

    /** Changes the room's state and returns the update the app is told of. */
    private fun room(update: HMSRoomUpdate? = null, change: (LocalPeer) -> Unit): List<UpdateEvent> =
        sdkStore.getLocalPeer()?.let { change(it); listOfNotNull(update?.let { u -> UpdateEvent.Room(u) }) }.orEmpty()

    private fun addPeer(data: EventMessage.Peer): List<UpdateEvent> {
        // The local peer is never added as a remote peer, so a PeerList that includes it yields no
        // updates for it.
        if (data.peerId == sdkStore.getLocalPeerId()) return emptyList()
        val known = sdkStore.getPeer(data.peerId)
        // A known peer is reused, so a repeated join or PeerList gives no second PEER_JOINED, only
        // track updates.
        val peer = known ?: sdkStore.addRemotePeer(data.toPeerJoin())
        peer.roleChangeRequest = sdkStore.getConfigs()[data.role] ?: peer.roleChangeRequest
        val updates = mutableListOf<UpdateEvent>()
        if (known == null) updates += UpdateEvent.Peer(HMSPeerUpdate.PEER_JOINED, peer)
        data.tracksArray().forEach { addOrUpdateTrack(peer, it)?.let { update -> updates += update } }
        return updates
    }

    private fun addOrUpdateTrack(peer: HMSPeerModel, data: EventMessage.Track): UpdateEvent? {
        // When updateTrack returns true, only a mute update is reported, muted or unmuted as data
        // says, even if the mute state did not change.
        if (sdkStore.updateTrack(data)) {
            sdkStore.updateTrackMetadataPeer(peer.id, data)
            val track = sdkStore.getTrack(data.trackId)!!
            return UpdateEvent.Track(if (data.isMute) HMSTrackUpdate.TRACK_MUTED else HMSTrackUpdate.TRACK_UNMUTED, track, peer)
        }
        val stream = HMSStream(data.streamId)
        // Any type other than "audio" becomes a video track.
        val track = if (data.type == "audio") HMSAudioTrack(data.trackId, data.source, data.description, stream)
        else VideoTrack2(data.trackId, data.source, data.description, stream)
        // A new track starts with the mute state the server reported.
        track.isMute = data.isMute
        when {
            // Tracks whose source is not "regular", such as "screen", go to auxiliaryTracks.
            // Regular ones fill the peer's audio or video slot and replace any track already
            // there.
            data.source != "regular" -> peer.auxiliaryTracks.add(track)
            track is HMSAudioTrack -> peer.audioTrack = track
            track is VideoTrack2 -> peer.videoTrack = track
        }
        // Video tracks are registered for degradation tracking; removeTrack undoes this.
        if (track is VideoTrack2) centralTrackStatus.add(track)
        sdkStore.addTrackInfo(data, peer.id)
        sdkStore.addTrack(track)
        return UpdateEvent.Track(HMSTrackUpdate.TRACK_ADDED, track, peer)
    }

    /**
     * Undoes addOrUpdateTrack: a video track leaves degradation tracking and its analytics before
     * the store drops the track.
     */
    private fun removeTrack(track: HMSTrack) {
        if (track is VideoTrack2) {
            centralTrackStatus.remove(track)
            degradationAnalytics.onTrackRemoved(track.trackId)
        }
        sdkStore.removeTrack(track)
    }

    /** Hands room updates to the join listener. */
    fun fireUpdates(updates: List<UpdateEvent>) {
        // Track observers are told even when no update listener is set.
        if (updates.any { it is UpdateEvent.Track }) notifyTracks()
        val listener = listener ?: return
        // Updates are delivered in list order, with one listener call each.
        updates.forEach { update ->
            when (update) {
                is UpdateEvent.Peer -> listener.onPeerUpdate(update.type, update.peer)
                is UpdateEvent.Track -> listener.onTrackUpdate(update.type, update.track, update.peer)
                is UpdateEvent.Room -> sdkStore.getLocalPeer()?.let { listener.onRoomUpdate(update.type, it) }
                is UpdateEvent.Broadcast -> listener.onMessage(update.message)
                is UpdateEvent.HMSRoleChangeRequest -> listener.onRoleChange(RoleChangeEvent(update.requestedBy, update.suggestedRole, update.token))
                is UpdateEvent.HMSPeerRemoved -> {
                    // A removal is reported as an error, and then the delegate leaves in the
                    // background; a failure of that leave is only logged.
                    listener.onError(ErrorFactory.Generic.create(ErrorFactory.Action.NONE, "Removed from room: ${update.reason}"))
                    HMSCoroutineScope.launch { leaveMeeting() }
                }
                is UpdateEvent.HMSTrackStateUpdate -> listener.onMessage(
                    PeerRequest(update.requestedBy, if (update.mute) "mute" else "unmute", "track-state", update.track.trackId)
                )
            }
        }
    }

    companion object {
        private const val TAG = "SDKDelegate"
    }
}

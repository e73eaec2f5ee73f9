/*
 * Provides the SDK's public entry point. An HMSSDK instance, made directly or through its Builder,
 * creates one SdkStore and one SDKDelegate that share that store, and it forwards most actions to
 * the delegate together with the caller's result listener. Queries for the local peer, remote
 * peers, roles and room are answered straight from the store instead. Join, leave and preview run
 * asynchronously on HMSCoroutineScope and take a shared mutex, so at most one of them runs in the
 * delegate at a time. Construction also sets global HMSLogger state and, when the log settings ask
 * for it, schedules a log alarm.
 */
package live.hms.video.delegate

import android.app.Notification
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import live.hms.video.connection.stats.StatsListener
import live.hms.video.error.HMSException
import live.hms.video.media.settings.HMSLogSettings
import live.hms.video.media.settings.HMSSettings
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.HMSTrackType
import live.hms.video.network.quality.NetworkQualityListener
import live.hms.video.sdk.models.HmsPeer
import live.hms.video.sdk.models.HMSPeerModel
import live.hms.video.sdk.models.LocalPeer
import live.hms.video.sdk.models.PeerMessage
import live.hms.video.sdk.models.PeerRequest
import live.hms.video.sdk.models.PreviewRequest
import live.hms.video.sdk.models.RemotePeer
import live.hms.video.sdk.models.SignalEvent
import live.hms.video.sdk.models.enums.HMSAnalyticsEventLevel
import live.hms.video.sdk.models.roles.RoleChangeRequest
import live.hms.video.services.LogAlarmManager
import live.hms.video.utils.HMSCoroutineScope
import live.hms.video.utils.HMSLogger
import live.hms.video.utils.LogUtils

/**
 * Property initializers run top to bottom before the init block further down, so the mutex, store
 * and delegate already exist when logging is configured.
 */
class HMSSDK(
    private val hmsSettings: HMSSettings,
    private val hmsAnalyticsEventLevel: HMSAnalyticsEventLevel,
    private val hmsWebRtcLogLevel: HMSLogger.LogLevel,
    loggingEnabled: Boolean,
    private val applicationContext: Context,
    private val hmsLogSettings: HMSLogSettings
) {

    /**
     * Starts unlocked and is taken only by join, leave and preview. Kotlin's Mutex is not
     * reentrant, so code running under the lock must not call back into these three methods and
     * wait on it.
     */
    private val mutex = Mutex(false)

    // Holds the local peer, remote peers, roles and room.
    private val store: SdkStore = SdkStore()

    // Carries out the SDK's actions.
    private val interactor = SDKDelegate(
        applicationContext,
        hmsSettings,
        hmsLogSettings,
        store,
        hmsAnalyticsEventLevel
    )

    /**
     * Collects construction options, starting from defaults. Only the track settings have a
     * setter, and the remaining values are passed to the constructor as they are. Each build()
     * call creates a new HMSSDK with its own store and delegate.
     */
    class Builder(private val context: Context) {

        private var trackSettings = HMSSettings.Builder().build() // with default object
        private var logSettings = HMSLogSettings()
        private var loggingEnabled = true
        // The default comes from HMSLogger and is applied globally in the SDK's init block.
        private var logLevel: HMSLogger.LogLevel = HMSLogger.getDefaultWebrtcLogLevel()
        private var analyticsEventLevel: HMSAnalyticsEventLevel = HMSAnalyticsEventLevel.INFO

        // Returns the same Builder so calls can be chained; a later call replaces earlier
        // settings.
        fun setSettings(trackSettings: HMSSettings): Builder {
            this.trackSettings = trackSettings
            return this
        }

        // The builder's context becomes applicationContext, which the delegate and the log alarm
        // both use.
        fun build() = HMSSDK(
            hmsSettings = trackSettings,
            hmsAnalyticsEventLevel = analyticsEventLevel,
            hmsWebRtcLogLevel = logLevel,
            loggingEnabled = loggingEnabled,
            applicationContext = context,
            hmsLogSettings = logSettings
        )
    }

    /**
     * The optional target event and the listener go to the delegate unchanged. Whatever the
     * delegate returns is returned as is, and the outcome is reported through the listener.
     */
    fun stopHLSStreaming(
        forPeer: SignalEvent?,
        hmsActionResultListener: SuccessListener
    ) = interactor.stopHLSStreaming(forPeer, hmsActionResultListener)

    /**
     * add an observer.
     */
    fun addObserver(observer: TracksListener) = interactor.setTracksListener(observer)

    /**
     * Sets the listener of the connections' stats while the room is joined; leaving clears it.
     */
    fun setStatsListener(listener: StatsListener?) = interactor.setStatsListener(listener)

    /**
     * Sets the listener of the local peer's network quality while the room is joined; leaving clears it.
     */
    fun setNetworkQualityListener(listener: NetworkQualityListener?) = interactor.setNetworkQualityListener(listener)

    /**
     * Change the metadata.
     */
    fun changeMetadata(metadata: String, hmsActionResultListener: SuccessListener) =
        interactor.changeMetadata(metadata, hmsActionResultListener)

    /**
     *  change the name
     */
    fun changeName(name: String, hmsActionResultListener: SuccessListener) =
        interactor.changeName(name, hmsActionResultListener)

    /**
     *  change a peer's role
     */
    fun changePeerRole(forPeer: HMSPeerModel, toRole: RoleChangeRequest, force: Boolean, hmsActionResultListener: SuccessListener) =
        interactor.changeRole(forPeer, toRole, force, hmsActionResultListener)

    /**
     * change the state of a remote track
     */
    fun changeRemoteTrackState(forRemoteTrack: HMSTrack, enabled: Boolean, hmsActionResultListener: SuccessListener) =
        interactor.changeTrackState(forRemoteTrack, enabled, hmsActionResultListener)

    /**
     * Changes the state of tracks for the given roles.
     * @param roles : roles to act on; they are passed on by name
     * @param hmsActionResultListener : callback for the result of the action
     */
    fun changeTrackStateForRoles(
        all: Boolean,
        roleOfPeer: HMSTrackType?,
        enabled: String?,
        roles: List<RoleChangeRequest>?,
        hmsActionResultListener: SuccessListener
    ) = interactor.changeTrackStateForRoles(
        all,
        roleOfPeer,
        enabled,
        roles?.map { it.name },
        hmsActionResultListener
    )


    /**
     * The reason and the lock flag are forwarded unchanged, and the result arrives through the
     * listener.
     */
    fun endRoom(reason: String, lock: Boolean, hmsActionResultListener: SuccessListener) =
        interactor.endRoom(reason, lock, hmsActionResultListener)

    /**
     * get local peer
     */
    fun getLocalPeer(): HmsPeer? = store.getLocalHmsPeer()

    // get all remote peers
    fun getPeers(): Array<RemotePeer> = store.getRemotePeers()

    /**
     * Copies the values of the store's config map into a new list in the map's iteration order and
     * drops the keys. An empty map gives an empty list.
     */
    fun getRoles(): List<RoleChangeRequest> {
        return store.getConfigs().values.toList()
    }

    /**
     * Returns the store's LocalPeer object, or null when the store holds none.
     */
    fun getRoom(): LocalPeer? = store.getLocalPeer()

    /**
     * Answered by the delegate, not by the store.
     */
    fun isScreenSharing(): Boolean = interactor.isScreenSharing()

    fun stopRtmpAndRecording(hmsActionResultListener: SuccessListener) =
        interactor.stopRtmpAndRecording(hmsActionResultListener)

    fun stopScreenShare(hmsActionResultListener: SuccessListener) =
        interactor.stopScreenshare(hmsActionResultListener)

    /**
     * join a new session
     */
    fun join(config: PreviewRequest, hmsUpdateListener: HMSUpdateListener) {
        // launch returns at once, so join finishes asynchronously. Its results and errors reach
        // the caller only through hmsUpdateListener.
        HMSCoroutineScope.launch {
            // with(mutex) makes withLock act on the shared mutex, so this waits while a leave or
            // preview holds it.
            with (mutex) {
                withLock {
                    interactor.join(config, hmsUpdateListener)
                }
            }
        }
    }

    /**
     * leave the current session; without a listener a failure is rethrown
     */
    fun leave(hmsActionResultListener: SuccessListener?) {
        // Same locking as join. The try also covers the wait for the lock, so an HMSException
        // thrown by the delegate's leave is handled below.
        HMSCoroutineScope.launch {
            try {
                with (mutex) {
                    withLock {
                        interactor.leave()
                    }
                }
                // Runs only after the lock has been released, and only if leave threw nothing.
                hmsActionResultListener?.onSuccess()
            } catch (e: HMSException) {
                // Only HMSException is caught, and other exception types propagate. With no
                // listener, the exception is rethrown inside the coroutine, so it surfaces there
                // and not at the call to leave, which has already returned.
                if (hmsActionResultListener == null) {
                    throw e
                }
                // Reached only with a non-null listener, which receives onFailure instead of
                // onSuccess.
                hmsActionResultListener.onFailure(e)
            }
        }
    }

    /**
     * start preview
     */
    fun preview(config: PreviewRequest, listener: RoomListener) {
        // Shares the lock with join and leave, so a preview waits for either of them while it is
        // in progress.
        HMSCoroutineScope.launch {
            with (mutex) {
                withLock {
                    interactor.preview(config, listener)
                }
            }
        }
    }

    /**
     * remove a peer from the session
     */
    fun removePeer(peer: RemotePeer, reason: String, hmsActionResultListener: SuccessListener) =
        interactor.removePeer(peer, reason, hmsActionResultListener)

    /**
     * The delegate takes type before message, so the two strings are swapped when passed on.
     */
    fun sendBroadcastMessage(
        message: String,
        type: String,
        hmsMessageResultListener: ItemListener
    ) = interactor.sendBroadcastMessage(type, message, hmsMessageResultListener)

    /**
     * Type and message are swapped the same way, and the target peer is passed unchanged.
     */
    fun sendDirectMessage(message: String, type: String, peerTo: HMSPeerModel, hmsMessageResultListener: ItemListener) =
        interactor.sendDirectMessage(type, message, peerTo, hmsMessageResultListener)

    /**
     * Type and message are swapped as in the other send methods. Unlike changeTrackStateForRoles,
     * the roles are passed as objects and not mapped to names.
     */
    fun sendGroupMessage(
        message: String,
        type: String,
        hmsRolesTo: List<RoleChangeRequest>,
        hmsMessageResultListener: ItemListener
    ) =
        interactor.sendMessageToRoles(type, message, hmsRolesTo, hmsMessageResultListener)


    /**
     * The config and the listener are forwarded to the delegate unchanged.
     */
    fun startHLSStreaming(config: SignalEvent, hmsActionResultListener: SuccessListener) =
        interactor.startHLSStreaming(config, hmsActionResultListener)

    /**
     * The config and the listener are forwarded to the delegate unchanged.
     */
    fun startRtmpOrRecording(config: PeerMessage, hmsActionResultListener: SuccessListener) =
        interactor.startRtmpOrRecording(config, hmsActionResultListener)

    /**
     * start screen sharing
     * @param hmsActionResultListener : callback for the result of the action
     * @param intent : intent for the screen capture
     * @param notification : optional notification, null by default
     */
    fun startScreenShare(
        hmsActionResultListener: SuccessListener,
        intent: Intent?,
        notification: Notification? = null
    ) = interactor.startScreenshare(hmsActionResultListener, intent, notification)

    /**
     * Forwards to the delegate's acceptRoleChange with the request unchanged.
     */
    fun sendRequest(request: PeerRequest, hmsActionResultListener: SuccessListener) =
        interactor.acceptRoleChange(request, hmsActionResultListener)

    /**
     * HMSLogger is set through its type, so these values are shared, and the most recently
     * constructed HMSSDK's log settings are the ones in force.
     */
    init {
        HMSLogger.logEnabled = hmsLogSettings.isEnabled
        HMSLogger.setWebRtcLogLevel(hmsWebRtcLogLevel)
        setupLogAlarm()
    }

    /**
     * Every HMSSDK constructed with interactive alarms enabled schedules its own alarm through a
     * new LogAlarmManager.
     */
    private fun setupLogAlarm() {
        val isInteractiveAlarm = hmsLogSettings.isInteractiveAlarm

        // When the flag is off, nothing is initialized and no alarm is scheduled.
        if (isInteractiveAlarm) {
            LogUtils.initialize(applicationContext)
            // LogUtils has already been initialized with the same context on the line above. The
            // delay comes from the log settings, in milliseconds.
            LogAlarmManager().scheduleAlarm(applicationContext, hmsLogSettings.getAlarmDelayMillis())
        }
    }
}

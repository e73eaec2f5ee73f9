package live.hms.video.delegate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.launchIn
import live.hms.video.audio.BluetoothErrorType
import live.hms.video.audio.HMSAudioManager
import live.hms.video.features.Feature
import live.hms.video.error.ErrorFactory
import live.hms.video.error.HMSException
import live.hms.video.sdk.models.EVENT_TYPE
import live.hms.video.sdk.models.JoinConfig
import live.hms.video.sdk.models.LocalPeer
import live.hms.video.sdk.models.enums.RetrySchedulerState
import live.hms.video.transport.models.TransportState
import live.hms.video.utils.HMSLogger

/**
 * Connects if needed, joins the room and starts dispatching peer updates.
 * Any [HMSException] resets the join state and is reported to [listener].
 */
internal suspend fun SDKDelegate.join(
    request: JoinConfig,
    room: LocalPeer,
    listener: HMSUpdateListener,
): Any = try {
    // An existing connection is reused, so the stored config is kept and connect is
    // skipped.
    if (transportState != TransportState.Connected) {
        val config = transportApi.connect(
            request.token(),
            request.endpoint(),
            room.peerId(),
            RetrySchedulerState.JOINED,
            analytics,
        )
        setConfig(config)
    }
    // Feature flags come from the server config; if that config is absent, null is passed.
    sdkStore.setFeatureFlags(getServerConfig()?.serverConfiguration?.enabledFlags)
    transportApi.join(
        request.token(),
        room.peerId(),
        request.displayName(),
        request.metadata(),
        sdkStore.getFeatureFlags()?.supports(Feature.SubscribeDegradation) ?: false,
        request.endpoint(),
    )
    setJoined(true)
    roomMonitors.start()
    audioFocus.start()
    setPreviewListener(null)
    finishJoin(room)

    // Audio errors are sent to the join listener's onFailure, even after the join has succeeded.
    getAudioManager().start(
        { error -> reportAudioError(listener, error) },
        ::logAudioDevices,
    )
    muteManager.setEnabled(true)
    // Runs in a new scope, so the batching keeps going after join returns.
    updateBatcher.batch(this::fireUpdates).launchIn(CoroutineScope(Dispatchers.Default))
} catch (e: HMSException) {
    // Also reached after setJoined(true) if a later step throws, so the join flag is always undone
    // on failure.
    setJoined(false)
    analytics.trackEvent(EVENT_TYPE.JOIN_CALL)
    analytics.report(false)
    listener.onFailure(e)
    sdkStore.setLocalPeer(null)
}

private fun reportAudioError(listener: HMSUpdateListener, type: BluetoothErrorType) {
    listener.onFailure(ErrorFactory.bluetoothError(type))
}

private fun logAudioDevices(
    device: HMSAudioManager.AudioDevice?,
    devices: MutableSet<HMSAudioManager.AudioDevice>,
) {
    HMSLogger.d("SDKDelegate", "onAudioManagerDevicesChanged: $devices, selected: $device")
}

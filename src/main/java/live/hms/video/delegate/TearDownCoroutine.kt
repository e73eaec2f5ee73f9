package live.hms.video.delegate

import live.hms.video.utils.HMSLogger

/**
 * Helpers are closed and the store cleared before flags and listeners are reset; analytics closes
 * last.
 */
internal suspend fun SDKDelegate.tearDownSDKDelegate() {
    HMSLogger.d("SDKDelegate", "tearDownSDKDelegate")
    statsHelper.close()
    trackSettings.close()
    phoneCallMuted.close()
    statsCollector.onCallEnded()
    muteManager.release()
    sdkStore.clear()
    getTrackMuteManager().stop()
    networkQualityScope.close()
    setJoined(false)
    setReconnecting(false)
    setPreviewStarted(false)
    setLogger(null)
    setPreviewListener(null)
    setConnectionListener(null)
    setUpdateListener(null)
    setConfig(null)
    isPreviewNotified.set(false)
    analytics.close()
}

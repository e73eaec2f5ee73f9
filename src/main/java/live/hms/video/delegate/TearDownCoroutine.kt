/*
 * Releases the call's resources, clears the store and audio manager, resets the join, reconnect
 * and preview flags, drops the listeners and config, and closes analytics last.
 */
package live.hms.video.delegate

import live.hms.video.utils.HMSLogger

internal suspend fun SDKDelegate.tearDownSDKDelegate() {
    HMSLogger.d("SDKDelegate", "tearDownSDKDelegate")
    roomMonitors.close()
    audioFocus.close()
    phoneCallMuted.close()
    degradationAnalytics.onCallEnded()
    muteManager.release()
    sdkStore.clear()
    getAudioManager().stop()
    networkObserver.close()
    setJoined(false)
    setReconnecting(false)
    setPreviewStarted(false)
    setTracksListener(null)
    setPreviewListener(null)
    setConnectionListener(null)
    setUpdateListener(null)
    setConfig(null)
    isPreviewNotified.set(false)
    analytics.close()
}

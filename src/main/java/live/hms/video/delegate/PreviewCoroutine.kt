/*
 * Runs the preview flow for a local peer. PreviewCoroutine.invoke registers the listener, replaces
 * any pending job with a new runPreviewJob task, connects the transport in preview mode, stores
 * the returned config and then hands everything to render. The extension preview waits three
 * seconds and then pushes one network quality update, with value -1, for the local peer to the
 * preview listener on the main thread. PreviewCancelAction lets render cancel the pending job
 * later.
 */
package live.hms.video.delegate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import live.hms.video.error.HMSException
import live.hms.video.network.quality.HMSNetworkQuality
import live.hms.video.sdk.models.HmsPeer
import live.hms.video.sdk.models.PreviewRequest
import live.hms.video.sdk.models.enums.HMSPeerUpdate
import live.hms.video.sdk.models.enums.RetrySchedulerState
import live.hms.video.utils.HMSLogger

internal suspend fun SDKDelegate.preview(scope: CoroutineScope) {
    // Send out a manual network quality update for the local peer
    delay(3000)
    // If no local peer is stored yet, no update is sent.
    sdkStore.getLocalHmsPeer()?.let {
        it.setNetworkQuality(HMSNetworkQuality(-1))
        // previewListener is read only when this main-thread coroutine runs, so it may already be
        // null by then.
        scope.launch(Dispatchers.Main) {
            previewListener?.onPeerUpdate(HMSPeerUpdate.NETWORK_QUALITY_UPDATED, it)
        }
    }
}

internal class PreviewCoroutine(private val peer: HmsPeer?, private val delegate: SDKDelegate, private val listener: RoomListener, private val previewInfo: PreviewRequest) {
    suspend fun invoke(scope: CoroutineScope) {
        try {

            peer?.let {
                delegate.setPreviewListener(listener)
                // The old job is cancelled before the new one is stored, so at most one preview
                // job is kept pending.
                delegate.getPendingJob()?.cancel()
                delegate.setPendingJob(scope.async(Dispatchers.Default) {
                    delegate.runPreviewJob()
                })

                val config = delegate.transportApi.connect(
                        endpoint = previewInfo.initEndpoint,
                        authToken = previewInfo.token,
                        userId = peer.id,
                        retrySchedulerState = RetrySchedulerState.PREVIEW,
                        analyticsTracker = delegate.analytics
                )
                delegate.setConfig(config)

                delegate.render(
                        previewInfo,
                        delegate.hmsSettings,
                        delegate.sdkStore,
                        delegate.previewListener,
                        delegate.transportState,
                        PreviewCancelAction(delegate)
                )
                // The let block yields Unit so the elvis branch runs only when peer is null, never
                // because render returned null.
                Unit

            } ?: kotlin.run {
                HMSLogger.w("SDKDelegate", "Local Peer is null")
            }
        } catch (hmsException: HMSException) {
            // A failed connect or render clears the preview flags and passes the error to the
            // caller's listener.
            delegate.analytics.setPreviewing(false)
            listener.onFailure(hmsException)
            delegate.setPreviewStarted(false)
        }
    }

    // Cancels the pending preview job when invoked.
    class PreviewCancelAction(private val delegate: SDKDelegate) : () -> Unit {
        private fun cancelPreviewJob() {
            delegate.getPendingJob()?.cancel()
        }

        override fun invoke() = cancelPreviewJob()
    }
}

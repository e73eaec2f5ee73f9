package live.hms.video.delegate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.d1_2

import live.hms.video.error.HMSException
import live.hms.video.sdk.models.PreviewRequest
import live.hms.video.sdk.models.HMSLocalPeerModel
import live.hms.video.sdk.models.enums.RetrySchedulerState
import live.hms.video.utils.HMSLogger

class PreviewCoroutine(private val peer: HMSLocalPeerModel?, private val delegate: SDKDelegate, private val listener: RoomListener, private val previewInfo: PreviewRequest) {
    suspend fun invoke(scope: CoroutineScope) {
        try {

            // A null peer is only logged, so the listener gets neither success nor failure.
            peer?.let {
                delegate.setPreviewListener(listener)
                // Any earlier pending job is cancelled before it is replaced, so it is not left
                // running next to the new one.
                delegate.getPendingJob()?.cancel()
                delegate.setPendingJob(scope.async(d1_2.a()) {
                    delegate.runPreviewJob()
                })

                val observer = delegate.getTransportApi().joinPreview(
                        request = previewInfo.getRequest(),
                        token = previewInfo.getToken(),
                        peerId = peer.getPeerId(),
                        retrySchedulerState = RetrySchedulerState.PREVIEW,
                        analytics = delegate.getAnalytics()
                )
                delegate.setTransportObserver(observer)

                // The cancel action lets render stop the pending preview job.
                delegate.getTransportHelper().render(
                        previewInfo,
                        delegate.getSessionConfig()?.getConfig()?.getSettings(),
                        delegate.getSessionStore(),
                        delegate.getPreviewer(),
                        delegate.getTransportApi().getSessionState(),
                        PreviewCancelAction(delegate)
                )
                Unit

            } ?: kotlin.run {
                HMSLogger.b("SDKDelegate", "Local Peer is null")
            }
        } catch (hmsException: HMSException) {
            delegate.getAnalytics().setPreviewing(false)
            listener.onFailure(hmsException)
            delegate.getSessionStore().setPreviewState(null)
        }
    }

    // Cancels the pending preview job when invoked.
    class PreviewCancelAction(private val delegate: SDKDelegate) : () -> Unit {
        /**
         * The delegate's job is read when this is called, so it cancels whatever job is pending
         * then, not necessarily the one started here.
         */
        private fun cancelPreviewJob() {
            delegate.getPendingJob()?.cancel()
        }

        override fun invoke() = cancelPreviewJob()
    }
}

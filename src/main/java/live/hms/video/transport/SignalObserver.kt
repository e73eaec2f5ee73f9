/*
 * Routes signalling-channel events into the transport: incoming messages, server errors, trickled
 * ICE candidates, channel failures and server offers for the subscribe connection. Messages reach
 * the transport observer only while the transport is not tearing down and is neither Disconnected
 * nor Failed. onTrickle queues candidates on the target connection until it has a remote
 * description, and onOffer drains that queue right after setting one, so both methods share each
 * connection's iceCandidates list. Signal failures and the reconnecting server error are handed to
 * HMSCoroutineScope, so those callbacks return before any retry runs.
 */
package live.hms.video.transport

import com.google.gson.JsonObject
import kotlinx.coroutines.launch
import live.hms.video.analytics.AnalyticsEventFactory
import live.hms.video.connection.models.HMSConnectionRole
import live.hms.video.connection.models.HMSSessionDescription
import live.hms.video.connection.models.IceCandidateWithRole
import live.hms.video.error.ErrorFactory
import live.hms.video.error.HMSException
import live.hms.video.observers.MediaConstraintsFactory
import live.hms.video.signal.SignalListener
import live.hms.video.transport.models.TransportFailureCategory
import live.hms.video.transport.models.TransportState
import live.hms.video.utils.HMSCoroutineScope
import live.hms.video.utils.HMSLogger
import org.webrtc.MediaConstraints

@Suppress("EXPERIMENTAL_API_USAGE")
internal class SignalObserver(private val transport: HMSTransport) : SignalListener {

    override fun onMessage(message: JsonObject) {
        // The if-else is used as an expression returning Unit. During leave, or once Disconnected
        // or Failed, messages are only logged and then dropped.
        return if (!transport.isTearingDown && transport.state != TransportState.Disconnected && transport.state != TransportState.Failed) {
            transport.observer.onMessage(message)
        } else {
            HMSLogger.w("HMSTransport", "Ignoring $message as leave in progress")
        }
    }

    override fun onServerError(error: HMSException) {
        // this error code triggers a reconnection attempt
        if (error.code == 41001) {
            // The retry reports Reconnecting and then its outcome; Failed is reported only if it
            // throws.
            HMSCoroutineScope.launch{
                try {
                    transport.retryConnection()
                } catch (e: HMSException) {
                    transport.observer.onStateChanged(TransportState.Failed, e)
                }
            }
        } else {
            // Any other server error code is terminal: the transport is reported Failed with that
            // error, and no retry is attempted.
            transport.observer.onStateChanged(TransportState.Failed, error)
        }
    }

    override fun onTrickle(trickle: IceCandidateWithRole) {
        // Picks which of the two peer connections the candidate belongs to from the role carried
        // with it.
        val hmsPeerConnection =
            when (trickle.role) {
                HMSConnectionRole.PUBLISH -> transport.publishConnection
                HMSConnectionRole.SUBSCRIBE -> transport.subscribeConnection
            }

        // Candidates that arrive before a remote description exists are queued in iceCandidates
        // instead of being added directly.
        if (hmsPeerConnection.remoteDescription != null) {
            HMSLogger.d(
                "HMSTransport",
                "[role=${hmsPeerConnection.role}] Adding ice-candidate=${trickle.candidate}"
            )
            hmsPeerConnection.addIceCandidate(trickle.candidate.iceCandidate)
        } else {
            HMSLogger.d(
                "HMSTransport",
                "[role=${hmsPeerConnection.role}] Queuing ice-candidate=${trickle.candidate}"
            )
            hmsPeerConnection.iceCandidates.add(trickle.candidate.iceCandidate)
        }
    }

    override fun onFailure(exception: HMSException) {

        transport.getEventLogger().removeTransport(transport.signalService)
        HMSCoroutineScope.launch {
            // Runs on HMSCoroutineScope so onFailure returns at once. The scheduler gets the
            // SignalDisconnect category, the failure and retrySignalDisconnectTask to run.
            transport.retryScheduler.scheduleRetry(
                TransportFailureCategory.SignalDisconnect,
                exception,
                true,
                transport.retrySignalDisconnectTask
            )
        }
    }

    override suspend fun onOffer(description: HMSSessionDescription) {

        HMSLogger.d("HMSTransport", "[role=SUBSCRIBE] onOffer renegotiation START ⏰")

        try {
            val subscribeConnection = transport.subscribeConnection
            // The offer must be applied before the queued candidates below are added, since
            // onTrickle queues them only because no remote description existed yet.
            subscribeConnection.setRemoteDescription(description.sessionDescription)

            HMSLogger.d(
                "HMSTransport",
                "[SUBSCRIBE] Adding ${subscribeConnection.iceCandidates.size} ice-candidates [${subscribeConnection.iceCandidates}]"
            )

            subscribeConnection.iceCandidates.forEach { candidate ->
                subscribeConnection.addIceCandidate(candidate)
            }
            // Clearing after draining keeps a candidate from being added a second time at the next
            // renegotiation.
            subscribeConnection.iceCandidates.clear()

            val offerAnswerConstraints: MediaConstraints =
                MediaConstraintsFactory.createNoMediaOfferConstraints()
            val answer = subscribeConnection.createAnswer(offerAnswerConstraints)
            subscribeConnection.setLocalDescription(answer)

            subscribeConnection.signal.sendAnswer(
                HMSSessionDescription.fromSessionDescription(
                    answer
                )
            )

            HMSLogger.d("HMSTransport", "[role=SUBSCRIBE] onOffer renegotiation DONE ✅")

        } catch (e: Exception) {

            HMSLogger.d("HMSTransport", "[role=SUBSCRIBE] onOffer renegotiation FAILED ❌")

            // Any exception from setting descriptions, creating the answer or sending it marks the
            // whole transport Failed, not just the subscribe connection.
            transport.state = TransportState.Failed

            // Non-HMS exceptions are wrapped as a network error for the SUBSCRIBE action, with a
            // fixed message when the original has none.
            val ex =
                if (e is HMSException) e
                else ErrorFactory.Network.create(
                    ErrorFactory.Action.SUBSCRIBE,
                    e.message ?: "Renegotiation with offer received from server failed",
                    e
                )

            // remove both reads and deletes the pending entry, so a waiting caller is completed at
            // most once. With no waiter, the failure goes to analytics and the observer instead.
            val callback = transport.pendingCallbacks.remove("subscribe-renegotiation-callback")

            if (callback == null) {
                transport.getEventLogger().addEvent(AnalyticsEventFactory.subscribeFailedEvent(ex))
                transport.getEventLogger().flush()
                transport.observer.onFailure(ex)
            } else {
                callback.deferred?.completeExceptionally(ex)
            }
        }
    }
}

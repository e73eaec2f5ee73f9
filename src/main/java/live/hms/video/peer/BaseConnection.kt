/*
 * Wraps a WebRTC PeerConnection that each subclass supplies through nativeConnection, and exposes
 * its operations for one connection role. The SDP and stats calls, which WebRTC answers through
 * callbacks, become suspend functions: each creates a CompletableDeferred, hands the native call
 * an observer that completes it, and awaits it. The caller then resumes with the result, or
 * receives the thrown error when the observer reports failure. The other calls and the read-only
 * properties pass straight through to the native connection, so they reflect its current state.
 */
package live.hms.video.peer

import kotlinx.coroutines.CompletableDeferred
import live.hms.video.connection.models.HMSConnectionRole
import live.hms.video.error.ErrorFactory
import live.hms.video.peer.observers.HMSSdpObserver
import live.hms.video.signal.SignalClient
import live.hms.video.utils.HMSLogger
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.RtpSender
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import org.webrtc.RTCStatsReport

/**
 * Abstracts PeerConnection and provides functions to work with
 * the underlying protocol
 */
internal abstract class BaseConnection(val role: HMSConnectionRole, val signal: SignalClient) {
    val iceCandidates = ArrayList<IceCandidate>()
    private val action = when (role) {
        HMSConnectionRole.PUBLISH -> ErrorFactory.Action.PUBLISH
        HMSConnectionRole.SUBSCRIBE -> ErrorFactory.Action.SUBSCRIBE
    }

    /**
     * A peer connection
     */
    abstract val nativeConnection: PeerConnection

    /**
     * Adds the given IceCandidate to the remote peer connection description
     */
    fun addIceCandidate(candidate: IceCandidate): Boolean {
        // Returns the native connection's own boolean result unchanged; nothing is queued or
        // retried here.
        return nativeConnection.addIceCandidate(candidate)
    }

    /**
     * Adds a new track of a given media type and initialization parameters.
     */
    fun addTransceiver(track: MediaStreamTrack, init: RtpTransceiver.RtpTransceiverInit): RtpTransceiver {
        val transceiver = nativeConnection.addTransceiver(track, init)
        return transceiver
    }

    suspend fun createAnswer(constraints: MediaConstraints): SessionDescription {
        HMSLogger.debug(TAG, "[role=$role] createAnswer: constraints=$constraints")
        // Bridges the callback to the coroutine: only the observer below completes this deferred,
        // so the await at the end waits for WebRTC to answer.
        val deferred = CompletableDeferred<SessionDescription>()
        nativeConnection.createAnswer(object : HMSSdpObserver(role) {
            override fun onDescriptionFailure(failure: String) {
                val exception = ErrorFactory.ConnectionErrors.CreateAnswerFailed(
                    role.getAction(),
                    details = "Description Failure - details=$failure"
                )
                HMSLogger.error(TAG, "Create Answer failed", exception)
                // Completing exceptionally makes the await below throw the CreateAnswerFailed
                // error to the caller instead of returning an answer.
                deferred.completeExceptionally(exception)
            }

            override fun onCreateSuccess(answer: SessionDescription) {
                // The created answer is returned as is and is not applied to the connection here;
                // applying it needs a separate setLocalDescription call.
                deferred.complete(answer)
            }
        }, constraints)
        return deferred.await()
    }

    /**
     * Like createAnswer, a failed offer surfaces as a throw from this suspend call.
     */
    suspend fun createOffer(constraints: MediaConstraints): SessionDescription {
        HMSLogger.debug(TAG, "[role=$role] createOffer: constraints=$constraints")
        val deferred = CompletableDeferred<SessionDescription>()
        nativeConnection.createOffer(object : HMSSdpObserver(role) {
            override fun onDescriptionFailure(failure: String) {
                // The failure is passed to the awaiting caller as CreateOfferFailed without the
                // error log that createAnswer writes.
                deferred.completeExceptionally(ErrorFactory.ConnectionErrors.CreateOfferFailed(role.getAction(), "Description Failure - details=$failure"))
            }

            override fun onCreateSuccess(offer: SessionDescription) {
                deferred.complete(offer)
            }
        }, constraints)
        return deferred.await()
    }

    /**
     * Each read queries the native connection again, so the value can change between two reads.
     */
    val iceConnectionState: PeerConnection.IceConnectionState
        get() = nativeConnection.iceConnectionState()

    /**
     * Null while no local description has been set on the native connection.
     */
    val localDescription: SessionDescription?
        get() = nativeConnection.localDescription

    val remoteDescription: SessionDescription?
        get() = nativeConnection.remoteDescription

    val senders: List<RtpSender>
        get() =  nativeConnection.senders

    suspend fun getStats(): RTCStatsReport {
        val deferred = CompletableDeferred<RTCStatsReport>()
        // The report comes back through the callback object, so the await below returns only once
        // that callback completes this deferred.
        nativeConnection.getStats(StatsCallback(deferred))
        return deferred.await()
    }

    /**
     * Removes the given RtpSender from this peer's transmissions.
     */
    fun removeTrack(sender: RtpSender): Boolean {
        return nativeConnection.removeTrack(sender)
    }

    suspend fun setLocalDescription(description: SessionDescription) {
        // Logs the complete SDP text along with its length, so each call writes the whole
        // description to the debug log.
        HMSLogger.debug(TAG, "[role=$role] setLocalDescription with type=${description.type} [size=${description.description.length}] description=${description.description}")
        val deferred = CompletableDeferred<Boolean>()
        nativeConnection.setLocalDescription(object : HMSSdpObserver(role) {
            override fun onDescriptionFailure(failure: String) {
                val exception = ErrorFactory.ConnectionErrors.SetLocalDescriptionFailed(
                    role.getAction(),
                    "Description Failure - details=$failure"
                )
                HMSLogger.error(TAG, "Set Local Description failed", exception)
                deferred.completeExceptionally(exception)
            }

            // Success carries no value, so the deferred is completed with true purely as a signal
            // to resume.
            override fun onDescriptionSuccess() {
                deferred.complete(true)
            }
        }, description)
        // The awaited true is discarded; the await serves only to suspend until WebRTC reports
        // success, or to rethrow the SetLocalDescriptionFailed error.
        deferred.await()
    }

    /**
     * Sets the given session description as the remote peer's current offer or answer, depending on its type.
     */
    suspend fun setRemoteDescription(description: SessionDescription) {
        HMSLogger.debug(TAG, "[role=$role] setRemoteDescription with type=${description.type} [size=${description.description.length}] description=${description.description}")
        val deferred = CompletableDeferred<Boolean>()
        nativeConnection.setRemoteDescription(object : HMSSdpObserver(role) {
            override fun onDescriptionFailure(failure: String) {
                val exception = ErrorFactory.ConnectionErrors.SetRemoteDescriptionFailed(
                    role.getAction(), "Description Failure - details=$failure"
                )
                HMSLogger.error(TAG, "Set Remote Description failed", exception)
                deferred.completeExceptionally(exception)
            }

            override fun onDescriptionSuccess() {
                deferred.complete(true)
            }
        }, description)
        // As with the local description, this returns only after the native call finishes and
        // throws SetRemoteDescriptionFailed if it fails.
        deferred.await()
    }

    /**
     * Terminate this peer connection.
     */
    open suspend fun close() {
        // Declared open so that subclasses can add their own cleanup; the base version only closes
        // the native connection.
        nativeConnection.close()
    }

    companion object {
        private const val TAG = "HMSConnection"
    }
}

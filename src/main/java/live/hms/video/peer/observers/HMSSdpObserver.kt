/*
 * Funnels WebRTC SDP callbacks into two hooks: set successes call onDescriptionSuccess, and create
 * or set failures call onDescriptionFailure with the error, or an empty string when it is null.
 * Created descriptions are ignored here; subclasses override the hooks.
 */
package live.hms.video.peer.observers

import live.hms.video.connection.models.HMSConnectionRole
import live.hms.video.connection.observers.SdpObserverAdapter
import org.webrtc.SessionDescription

/** An SdpObserver whose set successes and all failures come to two callbacks. */
internal open class HMSSdpObserver(role: HMSConnectionRole) : SdpObserverAdapter(role) {
    open fun onDescriptionSuccess() {}
    open fun onDescriptionFailure(failure: String) {}

    override fun onCreateSuccess(description: SessionDescription) {}
    override fun onSetSuccess() = onDescriptionSuccess()
    override fun onCreateFailure(error: String?) = onDescriptionFailure(error ?: "")
    override fun onSetFailure(error: String?) = onDescriptionFailure(error ?: "")
}

/*
 * Implements SdpObserver with no-op create and set callbacks, so callers override only the results
 * they need; role is not kept.
 */
package live.hms.video.connection.observers

import live.hms.video.connection.models.HMSConnectionRole

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

open class SdpObserverAdapter(role: HMSConnectionRole): SdpObserver {
    override fun onCreateSuccess(description: SessionDescription) {}
    override fun onSetSuccess() {}
    override fun onCreateFailure(error: String?) {}
    override fun onSetFailure(error: String?) {}
}

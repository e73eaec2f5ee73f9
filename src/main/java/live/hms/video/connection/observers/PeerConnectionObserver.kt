/*
 * Gives every PeerConnection.Observer callback an empty body, so a subclass overrides only the
 * events it needs and the rest are ignored.
 */
package live.hms.video.connection.observers

import live.hms.video.connection.models.HMSConnectionRole

import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection

/**
 * role is a plain constructor parameter, not a property, so this class neither keeps nor reads it.
 */
open class PeerConnectionObserver(role: HMSConnectionRole): PeerConnection.Observer {
    override fun onSignalingChange(state: PeerConnection.SignalingState) {}
    override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {}
    override fun onIceConnectionReceivingChange(receiving: Boolean) {}
    override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {}
    /**
     * Empty by default; the publish connection overrides only this one to forward local
     * candidates.
     */
    override fun onIceCandidate(candidate: IceCandidate) {}
    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
    override fun onAddStream(stream: MediaStream) {}
    override fun onRemoveStream(stream: MediaStream) {}
    override fun onDataChannel(channel: DataChannel) {}
    override fun onRenegotiationNeeded() {}
}

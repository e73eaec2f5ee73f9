package live.hms.video.connection.observers

import live.hms.video.connection.models.HMSConnectionRole

import org.webrtc.PeerConnection

/**
 * Open base for PeerConnection.Observer; each subclass is built with its connection role.
 */
open class PeerConnectionObserver(role: HMSConnectionRole): PeerConnection.Observer {
}

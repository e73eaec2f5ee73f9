/*
 * Builds the publishing peer connection. The factory creates the native connection with an
 * observer that sends each local ICE candidate to the signal client, tagged with the publish role.
 * The init block then opens a data channel named ion-sfu on that connection and wraps it. Closing
 * runs the base close first and then closes the wrapper.
 */
package live.hms.video.connection.publish

import live.hms.video.peer.BaseConnection
import live.hms.video.peer.DataChannelWrapper
import live.hms.video.connection.models.HMSConnectionRole
import live.hms.video.connection.models.IceCandidate
import live.hms.video.connection.models.IceCandidateWithRole
import live.hms.video.connection.observers.PeerConnectionObserver
import live.hms.video.observers.HMSPeerConnectionFactory
import live.hms.video.signal.SignalClient
import live.hms.video.utils.HMSLogger

import org.webrtc.DataChannel
import org.webrtc.PeerConnection

/**
 * Peer connection used for publishing, with an `ion-sfu` data channel.
 */
internal class PublishConnection(
    signal: SignalClient,
    config: PeerConnection.RTCConfiguration,
    observer: PublishCallback
) : BaseConnection(HMSConnectionRole.PUBLISH, signal) {

    /**
     * Each gathered candidate is converted to the app's candidate model and trickled at once, not
     * batched.
     */
    private val peerObserver = object : PeerConnectionObserver(role) {
        override fun onIceCandidate(candidate: org.webrtc.IceCandidate) =
            signal.sendTrickle(IceCandidateWithRole(IceCandidate.fromIceCandidate(candidate), role))
    }
    /**
     * Throws if the factory returns null. It is declared above the init block because property
     * initializers run in declaration order.
     */
    private val peerConnection =
        HMSPeerConnectionFactory.factory.createPeerConnection(config, peerObserver)!!
    private val channelWrapper: DataChannelWrapper

    init {
        // nativeConnection reads peerConnection, which is already set at this point.
        val dataChannel = nativeConnection.createDataChannel("ion-sfu", DataChannel.Init())
        HMSLogger.e("HMSPublishConnection", "Created data-channel `ion-sfu`")
        channelWrapper =
            DataChannelWrapper(dataChannel, PublishListener(), "role=${role}")
    }


    override val nativeConnection: PeerConnection
        get() = peerConnection

    internal class PublishListener : DataChannelWrapper.Observer {
    }


    override suspend fun close() {
        super.close()
        channelWrapper.close()
    }
}

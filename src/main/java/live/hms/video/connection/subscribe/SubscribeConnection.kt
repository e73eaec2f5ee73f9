/*
 * Wraps the WebRTC peer connection that receives media in the subscribe role. Its observer
 * forwards each local ICE candidate to the signal client as a trickle tagged with the role. It
 * also reports each removed remote track to the ConnectionListener by track id.
 */
package live.hms.video.connection.subscribe

import live.hms.video.connection.models.HMSConnectionRole
import live.hms.video.connection.models.IceCandidate
import live.hms.video.connection.models.IceCandidateWithRole
import live.hms.video.connection.observers.PeerConnectionObserver
import live.hms.video.observers.HMSPeerConnectionFactory
import live.hms.video.peer.BaseConnection
import live.hms.video.peer.DataChannelWrapper
import live.hms.video.signal.SignalClient
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver

internal class SubscribeConnection constructor(
    signal: SignalClient,
    config: PeerConnection.RTCConfiguration,
    listener: ConnectionListener,
    remoteTrackFactory: RemoteTrackFactory,
):
    BaseConnection(
        HMSConnectionRole.SUBSCRIBE,
        signal
    ){
    private var tracks: HashMap<String, SubscribeTrack> = hashMapOf()
    private var remoteTracks: ArrayList<PublishTrack> = arrayListOf()
    /**
     * Declared before peerConnection because properties initialise in order, and
     * createPeerConnection needs this observer.
     */
    private val observer: SubscribeObserver = SubscribeObserver(listener, this@SubscribeConnection, remoteTrackFactory, signal, role)
    private val peerConnection: PeerConnection =
        HMSPeerConnectionFactory.factory.createPeerConnection(config, observer)!!
    private var trackHandler: DataChannelWrapper? = null

    override val nativeConnection: PeerConnection
        get() = peerConnection

    /**
     * The base close runs first, then the data channel wrapper is closed if one is set.
     */
    override suspend fun close(){
        super.close()
        trackHandler?.close()
    }

    class SubscribeObserver(
        private val listener: ConnectionListener,
        connection: SubscribeConnection,
        private val remoteTrackFactory: RemoteTrackFactory,
        private val signalClient: SignalClient,
        private val role: HMSConnectionRole
    ):PeerConnectionObserver(
        role
    ){
        override fun onIceCandidate(candidate: org.webrtc.IceCandidate) =
            signalClient.sendTrickle(IceCandidateWithRole(IceCandidate.fromIceCandidate(candidate), role))

        /**
         * A receiver without a track sends no notification.
         */
        override fun onRemoveTrack(receiver: RtpReceiver) {
            receiver.track()?.let { listener.onRemoteTrackRemoved(it.id()) }
        }
    }
}

/*
 * Turns URL lists into WebRTC ICE server entries and logs the URLs for each one. STUN entries
 * carry only their URLs, while TURN entries also carry a username and password.
 */
package live.hms.video.observers

import live.hms.video.utils.HMSLogger
import org.webrtc.PeerConnection

internal object IceServerFactory {
    fun createStunServer(urls: List<String>): PeerConnection.IceServer =
        urls.run {
            HMSLogger.d("IceCandidateFactory", "Building stun server with urls=${urls}")
            PeerConnection.IceServer.builder(urls).createIceServer()
        }

    fun createTurnServer(
        urls: List<String>,
        username: String,
        password: String
    ): PeerConnection.IceServer =
        urls.run {
            HMSLogger.d("IceCandidateFactory", "Building turn server with urls=${urls}")
            PeerConnection.IceServer.builder(urls).apply {
                setUsername(username)
                setPassword(password)
            }.createIceServer()
        }

    /**
     * Declared before iceServersList because object properties initialize in textual order. Each
     * inner list becomes one IceServer, so this produces a single default STUN entry.
     */
    private val defaultStunServers = listOf(listOf("stun:stun.stunprotocol.org:3478"))
    private val iceServersList: MutableList<PeerConnection.IceServer> =
        mutableListOf<PeerConnection.IceServer>().apply {
            defaultStunServers.forEach { urls ->
                this.add(createStunServer(urls))
            }
        }
}

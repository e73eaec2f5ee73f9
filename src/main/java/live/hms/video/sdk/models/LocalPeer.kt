/*
 * Room view built on the SdkStore: the local peer id and the peer list are read from the store on
 * every call, while session, recording and streaming are plain fields set from outside.
 */
package live.hms.video.sdk.models

import live.hms.video.delegate.SdkStore
import live.hms.video.recording.RecordingConfig

/**
 * The room as the local peer sees it: its id, the local peer's name and the peers in the store.
 */
class LocalPeer internal constructor(val roomId: String, val name: String, private val store: SdkStore) {
    var sessionId: String? = null
    var recording: RecordingConfig? = null
    var streaming: EventMessage.Streaming? = null

    fun peerId(): String = store.requireLocalPeerId()

    val peers: List<HMSPeerModel> get() = store.getAllPeers().toList()

    override fun toString() = "Room(roomId=$roomId, name=$name, peers=$peers, recording=$recording, streaming=$streaming)"
}

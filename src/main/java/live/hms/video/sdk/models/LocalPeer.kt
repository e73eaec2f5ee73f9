package live.hms.video.sdk.models

import live.hms.video.delegate.SdkStore

/**
 * The room as the local peer sees it: its id, the local peer's name and the peers in the store.
 */
class LocalPeer internal constructor(val roomId: String, val name: String, private val store: SdkStore) {
    var sessionId: String? = null

    fun peerId(): String = store.requireLocalPeerId()

    val peers: List<HMSPeerModel> get() = store.getAllPeers().toList()

    override fun toString() = "Room(roomId=$roomId, name=$name, peers=$peers)"
}

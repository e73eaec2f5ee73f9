package live.hms.video.sdk.models

/**
 * What a peer sends: a chat message (message, type) or a role change request (role, token) that
 * the receiver may accept.
 */
data class PeerRequest(
    val sender: HMSPeerModel?,
    val message: String = "",
    val type: String = "",
    val role: String = "",
    val token: String = "",
)

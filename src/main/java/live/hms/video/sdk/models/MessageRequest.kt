/*
 * Recipient() with no arguments names no roles and no peer; toString shows only the text and type,
 * never the recipient.
 */
package live.hms.video.sdk.models

import live.hms.video.sdk.models.roles.RoleChangeRequest

/** A chat message to send, with its recipients: some roles, one peer, or everyone. */
class MessageRequest(private val text: String, private val type: String, private val recipient: Recipient) : ItemModel {
    fun text() = text
    fun type() = type
    fun recipient() = recipient

    class Recipient(private val roles: List<RoleChangeRequest> = emptyList(), private val peer: HMSPeerModel? = null) {
        fun roles() = roles
        fun peer() = peer
    }

    override fun toString() = "MessageRequest(text=$text, type=$type)"
}

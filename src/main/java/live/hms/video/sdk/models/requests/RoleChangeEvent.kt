package live.hms.video.sdk.models.requests

import live.hms.video.sdk.models.HMSPeerModel
import live.hms.video.sdk.models.roles.RoleChangeRequest

/** A request to the local peer to take another role; accepting it sends the token back. */
data class RoleChangeEvent(val requestedBy: HMSPeerModel?, val suggestedRole: RoleChangeRequest, val token: String)

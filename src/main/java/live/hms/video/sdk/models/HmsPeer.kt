package live.hms.video.sdk.models

import live.hms.video.sdk.models.roles.RoleChangeRequest

/** The local peer. */
class HmsPeer(id: String, name: String, role: RoleChangeRequest, userData: String = "") :
    HMSPeerModel(id, name, role, userData, true)

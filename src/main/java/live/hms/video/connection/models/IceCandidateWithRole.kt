package live.hms.video.connection.models

/** An ICE candidate and the connection it belongs to. */
data class IceCandidateWithRole(val candidate: IceCandidate, val role: HMSConnectionRole)

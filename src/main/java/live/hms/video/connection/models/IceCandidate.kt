/*
 * Converts to and from the WebRTC candidate; the WebRTC class calls the candidate text sdp.
 */
package live.hms.video.connection.models

import com.google.gson.annotations.SerializedName

/** An ICE candidate as it goes over the wire. */
data class IceCandidate(
    @SerializedName("candidate") val candidate: String,
    @SerializedName("sdpMid") val sdpMid: String,
    @SerializedName("sdpMLineIndex") val sdpMLineIndex: Int,
) {
    /**
     * org.webrtc.IceCandidate takes sdpMid, the index, and then the candidate text, which is not
     * this class's field order.
     */
    val iceCandidate get() = org.webrtc.IceCandidate(sdpMid, sdpMLineIndex, candidate)

    companion object {
        fun fromIceCandidate(candidate: org.webrtc.IceCandidate) =
            IceCandidate(candidate.sdp, candidate.sdpMid, candidate.sdpMLineIndex)
    }
}

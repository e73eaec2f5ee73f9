/*
 * Converts to and from the WebRTC SessionDescription by enum name, so both Type enums must keep
 * identical constant names. The lower-case names are used only in JSON.
 */
package live.hms.video.connection.models

import com.google.gson.annotations.SerializedName
import org.webrtc.SessionDescription

/** An SDP offer or answer as it goes over the wire: {"type", "sdp"}. */
data class HMSSessionDescription(
    @SerializedName("type") val type: Type,
    @SerializedName("sdp") val sdp: String,
) {
    enum class Type {
        /**
         * Gson writes and reads these lower-case names, not the constant names.
         */
        @SerializedName("offer") OFFER,
        @SerializedName("pranswer") PRANSWER,
        @SerializedName("answer") ANSWER,
        @SerializedName("rollback") ROLLBACK
    }

    val sessionDescription get() = SessionDescription(SessionDescription.Type.valueOf(type.name), sdp)

    companion object {
        fun fromSessionDescription(description: SessionDescription) =
            HMSSessionDescription(Type.valueOf(description.type.name), description.description)
    }
}

/*
 * Lists a role's allowed actions as eight Boolean flags read by Gson, and compares, hashes and
 * prints all of them by value.
 */
package live.hms.video.sdk.models.roles

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor, and any flag left
 * unset stays false.
 */
class PermissionsParams(
        @SerializedName("endRoom")
        val endRoom: Boolean = false,

        @SerializedName("removeOthers")
        val removeOthers: Boolean = false,

        @SerializedName("unmute")
        val unmute: Boolean = false,

        @SerializedName("mute")
        val mute: Boolean = false,

        @SerializedName("changeRole")
        val changeRole: Boolean = false,

        @SerializedName("changeRoleForce")
        val changeRoleForce: Boolean = false,

        @SerializedName("recording")
        val recording: Boolean = false,

        @SerializedName("streaming")
        val streaming: Boolean = false
) {
    /**
     * Compares the eight flags one by one; two instances are equal only if all eight match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PermissionsParams) return false

        if (endRoom != other.endRoom) return false
        if (removeOthers != other.removeOthers) return false
        if (unmute != other.unmute) return false
        if (mute != other.mute) return false
        if (changeRole != other.changeRole) return false
        if (changeRoleForce != other.changeRoleForce) return false
        if (recording != other.recording) return false
        if (streaming != other.streaming) return false

        return true
    }

    override fun hashCode(): Int {
        // Each flag adds 1 or 0 and is folded with 31 in declaration order, so only streaming true
        // gives 1, only recording true gives 31, and both together give 32.
        var result = if (endRoom) 1 else 0
        result = 31 * result + (if (removeOthers) 1 else 0)
        result = 31 * result + (if (unmute) 1 else 0)
        result = 31 * result + (if (mute) 1 else 0)
        result = 31 * result + (if (changeRole) 1 else 0)
        result = 31 * result + (if (changeRoleForce) 1 else 0)
        result = 31 * result + (if (recording) 1 else 0)
        result = 31 * result + (if (streaming) 1 else 0)
        return result
    }

    override fun toString(): String {
        return "PermissionsParams(endRoom=$endRoom, removeOthers=$removeOthers, unmute=$unmute, mute=$mute, changeRole=$changeRole, changeRoleForce=$changeRoleForce, recording=$recording, streaming=$streaming)"
    }
}

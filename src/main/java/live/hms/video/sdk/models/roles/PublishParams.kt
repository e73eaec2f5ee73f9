/*
 * Groups a role's publish settings: optional audio, camera video and screen settings, plus a list
 * of allowed strings, all compared by value.
 */
package live.hms.video.sdk.models.roles

import com.google.gson.annotations.SerializedName

class PublishParams {

    @SerializedName("audio")
    var audio: AudioParams? = null

    @SerializedName("video")
    var video: VideoParams? = null

    /**
     * screen reuses VideoParams, so it shares that class's equality and hash rules.
     */
    @SerializedName("screen")
    var screen: VideoParams? = null

    @SerializedName("allowed")
    lateinit var allowed: ArrayList<String>

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PublishParams) return false

        if (audio != other.audio) return false
        if (video != other.video) return false
        if (screen != other.screen) return false
        if (allowed != other.allowed) return false

        return true
    }

    override fun hashCode(): Int {
        // A null part hashes as 0; allowed is lateinit and compared as an ordered list, so the
        // same strings in a different order are unequal.
        var result = audio?.hashCode() ?: 0
        result = 31 * result + (video?.hashCode() ?: 0)
        result = 31 * result + (screen?.hashCode() ?: 0)
        result = 31 * result + allowed.hashCode()
        return result
    }

    override fun toString(): String {
        return "PublishParams(audio=$audio, video=$video, screen=$screen, allowed=$allowed)"
    }

}

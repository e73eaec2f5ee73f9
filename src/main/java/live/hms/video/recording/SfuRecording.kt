/*
 * Gson fills the SFU recording state, an enabled flag and a start time, from snake_case JSON,
 * leaving missing keys null.
 */
package live.hms.video.recording

import com.google.gson.annotations.SerializedName

data class SfuRecording(
    @SerializedName("enabled")
    val enabled: Boolean?,

    @SerializedName("started_at")
    val startedAt: Long?,
) {
    override fun toString(): String {
        return "Sfu(enabled=$enabled, startedAt=$startedAt)"
    }
}

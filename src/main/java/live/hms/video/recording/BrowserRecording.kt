/*
 * Gson fills this browser recording state from snake_case JSON keys, and any key missing from the
 * JSON is left null.
 */
package live.hms.video.recording

import com.google.gson.annotations.SerializedName

data class BrowserRecording(
    @SerializedName("enabled")
    val enabled: Boolean?,

    @SerializedName("started_at")
    val startedAt: Long?,

    @SerializedName("stopped_at")
    val stoppedAt: Long?
) {
    /**
     * The Browser label marks this part when it is nested in the Recording string.
     */
    override fun toString(): String {
        return "Browser(enabled=$enabled, startedAt=$startedAt, stoppedAt=$stoppedAt)"
    }
}

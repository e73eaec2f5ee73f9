/*
 * Gson fills this HLS recording state from snake_case JSON and parses the nested config object as
 * HlsRecordingConfig.
 */
package live.hms.video.recording

import com.google.gson.annotations.SerializedName

import live.hms.video.sdk.models.HlsRecordingConfig

data class HlsRecording(
    @SerializedName("enabled")
    val enabled: Boolean?,

    @SerializedName("started_at")
    val startedAt: Long?,

    @SerializedName("config")
    val config: HlsRecordingConfig?
) {
    /**
     * The config value is printed under the label hlsRecordingConfig rather than its field name.
     */
    override fun toString(): String {
        return "Hls(enabled=$enabled, startedAt=$startedAt, hlsRecordingConfig=$config)"
    }
}

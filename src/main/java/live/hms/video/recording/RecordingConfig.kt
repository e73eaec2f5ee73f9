/*
 * Gson parses recording JSON into sfu, browser and hls sections, and each section is nullable.
 */
package live.hms.video.recording

import com.google.gson.annotations.SerializedName

data class RecordingConfig(
    @SerializedName("sfu")
    val sfu: SfuRecording?,

    @SerializedName("browser")
    val browser: BrowserRecording?,

    @SerializedName("hls")
    val hls: HlsRecording?,
) {
    /**
     * Each section prints through its own toString, so the output nests labelled parts.
     */
    override fun toString(): String {
        return "Recording(sfu=$sfu, browser=$browser, hls=$hls)"
    }
}

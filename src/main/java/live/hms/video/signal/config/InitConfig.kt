package live.hms.video.signal.config

import com.google.gson.annotations.SerializedName

/**
 * @suppress
 */
data class InitConfig(
    @SerializedName("endpoint")
    val endpoint: String,
    @SerializedName("log_level")
    val logLevel: String,
    @SerializedName("policy")
    val policy: String,
    @SerializedName("rtcConfiguration")
    val rtcConfig: RtcConfiguration,
    @SerializedName("config")
    val serverConfiguration: ServerConfiguration?
)

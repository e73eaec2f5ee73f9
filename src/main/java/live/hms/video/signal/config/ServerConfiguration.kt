/*
 * Holds optional enabled flag names and network-health settings; Gson leaves either null when
 * absent.
 */
package live.hms.video.signal.config

import com.google.gson.annotations.SerializedName

data class ServerConfiguration(
    @SerializedName("enabledFlags")
    val enabledFlags: List<String>?,
    @SerializedName("networkHealth")
    val networkHealth: NetworkHealth?
)

/*
 * Holds a timeout, a URL and a score map parsed by Gson; score keys stay sorted ascending.
 */
package live.hms.video.signal.config

import com.google.gson.annotations.SerializedName
import java.util.SortedMap

data class NetworkHealth(
    @SerializedName("timeout")
    val timeout: Long,
    @SerializedName("url")
    val url: String,
    @SerializedName("scoreMap")
    val scoreMap: SortedMap<Int, NetworkScore>
)

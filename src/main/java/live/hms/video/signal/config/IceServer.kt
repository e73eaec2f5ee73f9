/*
 * Holds one ICE server entry parsed by Gson; username and credential may be null.
 */
package live.hms.video.signal.config

import com.google.gson.annotations.SerializedName

data class IceServer(
    @SerializedName("urls")
    val urls: ArrayList<String>,
    @SerializedName("username")
    val username: String?,
    @SerializedName("credential")
    val credential: String?
)

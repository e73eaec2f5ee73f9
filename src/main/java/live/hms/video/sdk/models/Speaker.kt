/*
 * One speaker's peer id, track id and level, read by Gson from snake_case keys.
 */
package live.hms.video.sdk.models

import com.google.gson.annotations.SerializedName

data class Speaker(
    @SerializedName("peer_id") val peerId: String,
    @SerializedName("track_id") val trackId: String,
    @SerializedName("level") val level: Int,
)

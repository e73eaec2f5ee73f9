/*
 * The RTMP output resolution PeerMessage carries, serialized by Gson as width and height.
 */
package live.hms.video.media.settings

import com.google.gson.annotations.SerializedName

data class RtmpVideoResolution(@SerializedName("width") val width: Int, @SerializedName("height") val height: Int)

/*
 * A low and high score pair, read by Gson from keys low and high.
 */
package live.hms.video.signal.config

import com.google.gson.annotations.SerializedName

data class NetworkScore(@SerializedName("low") val low: Int, @SerializedName("high") val high: Int)

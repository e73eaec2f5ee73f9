/*
 * Track kinds, serialized by Gson as audio and video.
 */
package live.hms.video.media.tracks

import com.google.gson.annotations.SerializedName

enum class HMSTrackType { @SerializedName("audio") AUDIO, @SerializedName("video") VIDEO }

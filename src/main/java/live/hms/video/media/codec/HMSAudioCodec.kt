/*
 * Audio codec choices, with Gson mapping OPUS to its lowercase name.
 */
package live.hms.video.media.codec

import com.google.gson.annotations.SerializedName

enum class HMSAudioCodec { @SerializedName("opus") OPUS }

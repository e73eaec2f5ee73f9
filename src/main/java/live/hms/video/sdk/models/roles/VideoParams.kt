/*
 * Carries a role's video encoding settings, namely bit rate, codec, frame rate and size, and
 * compares them by value.
 */
package live.hms.video.sdk.models.roles

import com.google.gson.annotations.SerializedName
import live.hms.video.media.codec.HMSVideoCodec

class VideoParams {

    @SerializedName("bitRate")
    var bitRate: Int = 0

    @SerializedName("codec")
    lateinit var codec: HMSVideoCodec

    @SerializedName("frameRate")
    var frameRate: Int = 0

    @SerializedName("width")
    var width: Int = 0

    @SerializedName("height")
    var height: Int = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VideoParams) return false

        if (bitRate != other.bitRate) return false
        if (codec != other.codec) return false
        if (frameRate != other.frameRate) return false
        if (width != other.width) return false
        if (height != other.height) return false

        return true
    }

    override fun hashCode(): Int {
        // Folds the fields with 31 in declaration order, so width and height are not
        // interchangeable: the last two steps contribute 31 × width + height, which is 40400 for
        // 1280 by 720 but 23600 for 720 by 1280.
        var result = bitRate
        result = 31 * result + codec.hashCode()
        result = 31 * result + frameRate
        result = 31 * result + width
        result = 31 * result + height
        return result
    }

    override fun toString(): String {
        return "VideoParams(bitRate=$bitRate, codec=$codec, frameRate=$frameRate, width=$width, height=$height)"
    }

}

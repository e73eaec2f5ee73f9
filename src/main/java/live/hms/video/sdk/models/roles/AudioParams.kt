/*
 * Carries a role's audio publish settings as read by Gson, and compares them by value on bit rate
 * and codec.
 */
package live.hms.video.sdk.models.roles

import com.google.gson.annotations.SerializedName
import live.hms.video.media.codec.HMSAudioCodec

class AudioParams {

    @SerializedName("bitRate")
    var bitRate: Int = 0

    @SerializedName("codec")
    lateinit var codec: HMSAudioCodec

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AudioParams) return false

        if (bitRate != other.bitRate) return false
        if (codec != other.codec) return false

        return true
    }

    override fun hashCode(): Int {
        // Seeds the hash with bitRate, then folds in the codec's hash; codec is lateinit, so it
        // must be set first.
        var result = bitRate
        result = 31 * result + codec.hashCode()
        return result
    }

    override fun toString(): String {
        return "AudioParams(bitRate=$bitRate, codec=$codec)"
    }

}

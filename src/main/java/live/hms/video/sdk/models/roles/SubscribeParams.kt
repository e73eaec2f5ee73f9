/*
 * Holds the roles a subscriber receives, a bit rate cap and optional degradation settings, all
 * compared by value.
 */
package live.hms.video.sdk.models.roles

import com.google.gson.annotations.SerializedName

class SubscribeParams {

    @SerializedName("subscribeToRoles")
    lateinit var subscribeToRoles: ArrayList<String>

    /**
     * Stays 0 when the JSON omits the key, since the class has an implicit no-argument constructor
     * that runs this initializer.
     */
    @SerializedName("maxSubsBitRate")
    var maxSubsBitRate: Int = 0

    @SerializedName("subscribeDegradation")
    var subscribeDegradation: SubscribeDegradationParams? = null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SubscribeParams) return false

        if (subscribeToRoles != other.subscribeToRoles) return false
        if (maxSubsBitRate != other.maxSubsBitRate) return false
        if (subscribeDegradation != other.subscribeDegradation) return false

        return true
    }

    override fun hashCode(): Int {
        // subscribeToRoles is lateinit and compared in order; a null degradation hashes as 0 and
        // equals only another null.
        var result = subscribeToRoles.hashCode()
        result = 31 * result + maxSubsBitRate
        result = 31 * result + (subscribeDegradation?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "SubscribeParams(subscribeTo=$subscribeToRoles, maxSubsBitRate=$maxSubsBitRate, subscribeDegradationParam=$subscribeDegradation)"
    }

}

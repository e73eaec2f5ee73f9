/*
 * Subscribe degradation settings read by Gson: a packet loss threshold and grace periods, in
 * seconds, before degrading and recovering.
 */
package live.hms.video.sdk.models.roles

import com.google.gson.annotations.SerializedName

data class SubscribeDegradationParams(
    @SerializedName("packetLossThreshold") val packetLossThreshold: Int,
    @SerializedName("degradeGracePeriodSeconds") val degradeGracePeriodSeconds: Int,
    @SerializedName("recoverGracePeriodSeconds") val recoverGracePeriodSeconds: Int,
)

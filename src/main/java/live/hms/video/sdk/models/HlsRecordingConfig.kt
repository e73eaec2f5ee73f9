/*
 * HLS recording flags, read by Gson from single_file_per_layer and hls_vod.
 */
package live.hms.video.sdk.models

import com.google.gson.annotations.SerializedName

data class HlsRecordingConfig(
    @SerializedName("single_file_per_layer") val singleFilePerLayer: Boolean,
    @SerializedName("hls_vod") val videoOnDemand: Boolean,
)

/*
 * One HLS variant; each field is nullable, so Gson leaves any missing key as null.
 */
package live.hms.video.sdk.models

import com.google.gson.annotations.SerializedName

data class HlsVariant(
    @SerializedName("url") val url: String?,
    @SerializedName("meeting_url") val meetingUrl: String?,
    @SerializedName("metadata") val metadata: String?,
    @SerializedName("started_at") val startedAt: Long?,
)

/*
 * An HLS meeting url and metadata, which defaults to empty, with snake_case Gson keys.
 */
package live.hms.video.sdk.models

import com.google.gson.annotations.SerializedName

data class HLSMeetingURLVariant(
    @SerializedName("meeting_url") val meetingUrl: String,
    @SerializedName("metadata") val metadata: String = "",
)

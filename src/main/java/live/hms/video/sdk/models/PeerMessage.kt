package live.hms.video.sdk.models

import live.hms.video.media.settings.RtmpVideoResolution

/**
 * An RTMP streaming or recording request: the meeting url (startedAt), the RTMP urls (layout),
 * whether to record (rtmpUrls) and the resolution.
 */
data class PeerMessage(
    val startedAt: String,
    val layout: List<String>,
    val rtmpUrls: Boolean,
    val mediaProperties: RtmpVideoResolution? = null,
)

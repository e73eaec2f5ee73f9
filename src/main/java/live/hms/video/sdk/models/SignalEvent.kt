package live.hms.video.sdk.models

/** An HLS request: the meeting url variants (beamId) and the recording config. */
data class SignalEvent(
    val beamId: List<HLSMeetingURLVariant>,
    val hlsMeetingUrlVariants: HlsRecordingConfig? = null,
)

package live.hms.video.stats

/** The free video slots after the last combined state, and the last track status counted. */
data class SlotsAdjuster(val combined: CombineVideoState? = null, val lastTrackId: String? = null, val slots: Int)

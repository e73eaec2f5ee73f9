package live.hms.video.stats

/**
 * Adds nothing to LocalTrackStats and serves as a shared base type.
 */
abstract class SimpleStats : LocalTrackStats()

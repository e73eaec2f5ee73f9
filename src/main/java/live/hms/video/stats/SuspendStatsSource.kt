package live.hms.video.stats

/**
 * A stats monitor source that reports an integer value.
 */
interface SuspendStatsSource {
    /**
     * Both calls suspend, so they can only be made from coroutines.
     */
    suspend fun report(count: Int)
    suspend fun getCount(): Int
}

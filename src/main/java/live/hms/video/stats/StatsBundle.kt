/*
 * Groups stats monitors by key with overall packet-loss and packet totals.
 */
package live.hms.video.stats

data class StatsBundle(
    val packetLoss: Long,
    val allStats: Map<String, StatsMonitorBase>,
    val totalPackets: Long
)

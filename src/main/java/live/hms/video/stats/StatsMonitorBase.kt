/*
 * Sealed common type for the entries the stats monitor collects per key.
 */
package live.hms.video.stats

sealed class StatsMonitorBase {

}

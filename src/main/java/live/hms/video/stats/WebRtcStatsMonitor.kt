/*
 * Polls the transport's publish and subscribe WebRTC reports with a fixed pause and shares each
 * result as a StatsBundle through one hot flow. On each tick, retrieveStats reads both raw
 * reports. It turns outbound-rtp and inbound-rtp entries into per-track stats through the create
 * helpers, adds candidate-pair and connection entries, and totals lost and received packets. The
 * mutable enabled flag gates most of that work; with it off, only lost packets and the subscribe
 * PeerStats entry are produced.
 */
package live.hms.video.stats

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.shareIn
import live.hms.video.stats.LocalTrackStats.LocalStatsBase
import live.hms.video.stats.LocalTrackStats.LocalStatsBase.LocalAudio
import live.hms.video.stats.LocalTrackStats.LocalStatsBase.LocalVideo
import live.hms.video.transport.TransportApi
import live.hms.video.utils.HMSLogger
import org.webrtc.RTCStats

/**
 * The scope hosts the shared polling coroutine, so cancelling it ends polling for every
 * subscriber; intervalMs is the pause after each retrieval, not a fixed period.
 */
class WebRtcStatsMonitor(
    private val transport : TransportApi,
    private val intervalMs : Long = 1000L,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default),
) {
    private val tag = "HMSWebrtcStatsMonitor"

    /*
     Replay 1 emit so new subscribers get the latest statistics.
     */
    private val replayCount = 1

    /**
     * A cold loop that shareIn turns hot: WhileSubscribed starts it with the first subscriber and
     * cancels it when the last one leaves, while the replayed bundle stays for later subscribers.
     * The pause follows each retrieval, so with a 50 ms retrieval and the default 1000 ms,
     * emissions come about 1050 ms apart.
     */
    private val statsFlow : SharedFlow<StatsBundle> = flow {
        while (true) {
            emit(retrieveStats())
            delay(intervalMs)
        }
    }.shareIn(scope, SharingStarted.WhileSubscribed(), replayCount)

    /**
     * Every caller gets the same shared flow, so all observers see the same bundles and there is
     * one polling loop however many subscribe.
     */
    fun observe() : SharedFlow<StatsBundle> {
        return statsFlow
    }

    /**
     * Each create helper passes the entry's members, the matching track entry from the same report
     * and the timestamp in microseconds; the outbound helpers also pass the selected candidate
     * pair, which may be null.
     */
    private fun createInboundAudioStats(entry: Map.Entry<String, RTCStats>, report: Map<String, RTCStats>): AudioStats {
        return AudioStats.create(entry.value.members, getTrackStat(entry, report), entry.value.timestampUs)
    }

    private fun createOutboundVideoStats(entry: Map.Entry<String, RTCStats>, report: Map<String, RTCStats>, selectedCandidatePairStat : RTCStats?): LocalStatsBase.LocalVideo? {
        return LocalVideo.create(entry.value.members, getTrackStat(entry, report), selectedCandidatePairStat, entry.value.timestampUs)
    }
    private fun createOutboundAudioStats(entry: Map.Entry<String, RTCStats>, report: Map<String, RTCStats>, selectedCandidatePairStat : RTCStats?): LocalStatsBase.LocalAudio? {
        return LocalAudio.create(entry.value.members, getTrackStat(entry, report), selectedCandidatePairStat, entry.value.timestampUs)
    }

    private fun createInboundVideoStats(entry: Map.Entry<String, RTCStats>, report: Map<String, RTCStats>): VideoStats {
        val fields = entry.value.members
        return VideoStats.create(fields, getTrackStat(entry, report), entry.value.timestampUs)
    }

    // Returns the numeric member of a stats entry, optionally only when the entry is of the given kind
    private fun getNumberStat(field: String, stats: Map.Entry<String, RTCStats>, expectedKind: String? = null) : Number? {
        // A member that is missing or not a Number gives null, and each hit is logged at debug
        // level.
        if (expectedKind == null || stats.value.members["kind"] == expectedKind) {
            stats.value.members[field]?.also {
                if (it is Number) {
                    HMSLogger.d(tag, "Got $field from id ${stats.key}")
                    return it
                }
            }
        }
        return null
    }

    /**
     * A missing kind member becomes the text "null", which matches neither video nor audio, so
     * such entries yield no track stats.
     */
    private fun getKind(stats: Map.Entry<String, RTCStats>) = stats.value.members["kind"].toString()

    /**
     * Follows the entry's trackId, when it is a String, to another entry of the same report; gives
     * null when either is absent.
     */
    private fun getTrackStat(stats: Map.Entry<String, RTCStats>, report: Map<String, RTCStats>) : RTCStats? {
        return (stats.value.members["trackId"] as? String)?.let {
            report[it]
        }
    }

    // Looks up the candidate pair referenced by the transport entry of the report
    private fun getSelectedPairStat(statsMap: Map<String, RTCStats>?): RTCStats? {
        // Gives null when the report is null, has no RTCTransport_0_1 entry, that entry lacks a
        // String selectedCandidatePairId, or the id names no entry.
        return statsMap?.let {
            val transportStat = statsMap["RTCTransport_0_1"]
            transportStat?.members?.let {
                val candidatePairId = it["selectedCandidatePairId"] as? String
                candidatePairId?.let {
                    statsMap[it]
                }
            }
        }
    }

    /**
     * Same lookup as getSelectedPairStat, but builds PeerStats only when both the transport entry
     * and the pair it points to exist.
     */
    private fun getSelectedCandidatePair(rawStatsReport: Map<String, RTCStats>): PeerStats? {
        val transport : RTCStats? = rawStatsReport["RTCTransport_0_1"]
        val selectedId = transport?.members?.get("selectedCandidatePairId") as? String
        val selected = selectedId?.let {
            rawStatsReport[selectedId]
        }
        return if (transport != null && selected != null)
            PeerStats.create(transport, selected)
        else null
    }

    /**
     * Checked separately by each block of retrieveStats; while false, no per-track or connection
     * stats are built and the received total stays 0.
     */
    var enabled = false

    private suspend fun retrieveStats(): StatsBundle {
        HMSLogger.d(tag, "Start")
        // The two reports are fetched one after the other, subscribe first, so their entries are
        // not taken at the same instant.
        val rawStatsReportSubscribe : Map<String, RTCStats> = transport.getSubscribeStats().statsMap
        val rawStatsReportPublish : Map<String, RTCStats> = transport.getPublishStats().statsMap
        // Keyed by track identifier for track stats and by typeName for the peer and connection
        // entries; a later entry with the same key replaces the earlier one.
        val tracks : MutableMap<String, StatsMonitorBase> = mutableMapOf()
        var allFramesDropped = 0L
        var allFramesReceived = 0L
        var concurrentConnectionStats = mutableListOf<ConnectionStats>()
        // Looked up before the enabled checks because both the connection entries and the outbound
        // track stats use these pairs.
        val concurrentPeerStatsPublish = getSelectedPairStat(rawStatsReportPublish)
        val concurrentPeerStatsSubscribe = getSelectedPairStat(rawStatsReportSubscribe)

        if (enabled) {
            if (concurrentPeerStatsPublish != null) {
                concurrentConnectionStats.add(
                    ConnectionStats.PublishConnection.create(concurrentPeerStatsPublish)
                )
            }
            if (concurrentPeerStatsSubscribe != null) {
                concurrentConnectionStats.add(
                    ConnectionStats.SubscribeConnection.create(concurrentPeerStatsSubscribe)
                )
            }
        }

        if (enabled) {
            rawStatsReportPublish.let {
                for (stats in it) {
                    when {
                        // Only outbound-rtp entries of video or audio kind produce stats; other
                        // types and kinds are skipped.
                        stats.value.type == "outbound-rtp" -> {
                            val result = when (getKind(stats)) {
                                "video" -> createOutboundVideoStats(stats, rawStatsReportPublish, concurrentPeerStatsPublish)
                                "audio" -> createOutboundAudioStats(stats, rawStatsReportPublish, concurrentPeerStatsPublish)
                                else -> null
                            }

                            // Stats with no trackIdentifier are dropped, as there is no key to
                            // store them under.
                            if (result is LocalTrackStats) {
                                result.trackIdentifier?.let {
                                    tracks[it] = result
                                }
                            }
                        }
                    }
                }
            }
        }

        /* calculate packet stats */
        rawStatsReportSubscribe.let {
            for (stats in it) {
                if (enabled) {
                    HMSLogger.d(tag, "Extra time to log all stats start")
                    when {
                        // Inbound entries are built from the subscribe report, so their track
                        // lookups resolve within that report.
                        stats.value.type == "inbound-rtp" -> {
                            val stat = when (getKind(stats)) {
                                "video" -> createInboundVideoStats(stats, rawStatsReportSubscribe)
                                "audio" -> createInboundAudioStats(stats, rawStatsReportSubscribe)
                                else -> null
                            }

                            stat?.let { trackStats ->
                                if (trackStats is LocalTrackStats) {
                                    trackStats.trackIdentifier?.let {
                                        tracks.put(it, trackStats)
                                    }
                                }
                            }
                        }
                    }

                    // Only inbound-rtp entries are summed, as the transport and candidate pair count
                    // the same packets again. For example, entries with 40 and 60 give 100.
                    if (stats.value.type == "inbound-rtp") getNumberStat("packetsReceived", stats)?.let { allFramesReceived += it.toLong() }

                    HMSLogger.d(tag, "Extra time to log all stats end")
                }
                // Runs whether or not enabled is set, and adds the numeric packetsLost of every
                // subscribe entry that has one, whatever its type; entries with 3 and 2 give 5.
                getNumberStat("packetsLost", stats)?.let { allFramesDropped += it.toLong() }
            }
        }

        // Built from the subscribe report alone, regardless of enabled, and stored under
        // PeerStats.typeName only when both entries exist.
        val concurrentPeerStats = getSelectedCandidatePair(rawStatsReportSubscribe)
        concurrentPeerStats?.let {
            tracks[PeerStats.typeName] = concurrentPeerStats
        }
        // Each connection kind has one fixed key, so at most one publish and one subscribe
        // connection entry reach the bundle.
        concurrentConnectionStats.forEach {
            when (it) {
                is ConnectionStats.PublishConnection -> {
                    tracks[ConnectionStats.PublishConnection.typeName] = it
                }

                is ConnectionStats.SubscribeConnection -> {
                    tracks[ConnectionStats.SubscribeConnection.typeName] = it
                }
            }
        }


        // The whole raw subscribe report goes to the statistics log file on every tick, enabled or
        // not.
        HMSLogger.logToFile(HMSLogger.LogFiles.STATISTICS, tag, rawStatsReportSubscribe)
        HMSLogger.d(tag, "Stop")
        // Argument order is dropped packets, the entry map, then received packets.
        return StatsBundle(allFramesDropped, tracks, allFramesReceived)
    }
}

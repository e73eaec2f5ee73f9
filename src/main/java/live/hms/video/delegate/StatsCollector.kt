/*
 * Turns one bundle of stats entries into per-track callbacks and one aggregated report on a
 * StatsListener. collectStats walks the bundle's map once. Each local or remote audio or video
 * entry goes to its matching listener method, together with the track and peer found through the
 * supplied lookup functions, and is then added to accumulators kept per direction and per kind.
 * Connection entries only supply round-trip times. After the walk the accumulators become audio,
 * video and combined HMSRTCStats, which are delivered together through onRtcStatsReport.
 */
package live.hms.video.delegate

import live.hms.video.stats.AudioStats
import live.hms.video.stats.ConnectionStats
import live.hms.video.stats.LocalTrackStats
import live.hms.video.stats.PeerStats
import live.hms.video.stats.StatsBundle
import live.hms.video.stats.VideoStats
import live.hms.video.connection.stats.BitrateCalculator
import live.hms.video.connection.stats.HMSLocalAudioStats
import live.hms.video.connection.stats.HMSLocalVideoStats
import live.hms.video.connection.stats.HMSRTCStats
import live.hms.video.connection.stats.HMSRTCStatsReport
import live.hms.video.connection.stats.HMSRemoteAudioStats
import live.hms.video.connection.stats.HMSRemoteVideoStats
import live.hms.video.connection.stats.StatsListener
import live.hms.video.media.settings.Resolution
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.models.HMSPeerModel
import live.hms.video.sdk.models.HmsPeer

/**
 * Holds no state apart from the bitrate calculator, so the totals from one collectStats call never
 * carry into the next.
 */
internal class StatsCollector {

    /**
     * One calculator lives as long as the collector, so every bundle this instance handles passes
     * through the same object.
     */
    private val bitrateCalculator: BitrateCalculator = BitrateCalculator()


    // Construct the resultant RTC stats
    fun collectStats(
        bundle: StatsBundle,
        hmsStatsObserver: StatsListener,
        getTrackForId: (String) -> HMSTrack?,
        getRemotePeerForTrackId: (String) -> HMSPeerModel?,
        getLocalPeer: () -> HmsPeer?
    ) {
        // Inside this block, allStats refers to the bundle's map, keyed by the id that the lookup
        // functions take.
        with(bundle) {
            // New accumulators are created on each call, so the report covers only this bundle's
            // entries.
            val publishAudio = PublishConnectionStats()
            val publishVideo = PublishConnectionStats()
            val subscribeAudio = SubscribeConnectionStats()
            val subscribeVideo = SubscribeConnectionStats()

            // These stay 0.0 if the bundle has no connection entry of that direction.
            var publishRTT = 0.0
            var subscribeRTT = 0.0

            // Build the stats objects
            allStats.forEach {
                // The map key is the id passed to getTrackForId and getRemotePeerForTrackId for
                // this entry.
                val stat = it.value
                // Only the first matching branch runs, so each entry is counted in at most one
                // accumulator.
                when (stat) {
                    is LocalTrackStats.LocalStatsBase.LocalVideo -> {
                        val bitsPerSecondSent: Double = bitrateCalculator.calculateBitrate(stat)
                        // A missing byte count is treated as 0 for both the callback and the
                        // totals.
                        val bytesSent: Long =
                            stat.bytesTransported?.toLong() ?: 0
                        // This stays null when the entry reports no frame rate, and is passed on
                        // as null.
                        val fps = stat.frameRate?.toDouble()
                        // The stats object is built first, then the track and peer are looked up;
                        // if either lookup returns null, return@forEach ends this entry, so the
                        // callback is not sent and the totals below also leave the entry out.
                        hmsStatsObserver.onLocalVideoStats(
                            stats = HMSLocalVideoStats(
                                roundTripTime = stat.roundTripTime,
                                bytesSent = bytesSent,
                                bitrate = bitsPerSecondSent,
                                resolution = stat.resolution,
                                frameRate = fps,
                            ),
                            track = getTrackForId(it.key) ?: return@forEach,
                            peer = getLocalPeer() ?: return@forEach,
                        )
                        // This runs only after the callback has fired, so the aggregate counts
                        // only entries whose track and local peer were both found.
                        publishVideo.apply {
                            availableOutgoingBitrates.add(bitsPerSecondSent)
                            this.bytesSent += bytesSent
                            packetsSent += stat.packetsSent ?: 0
                        }
                    }
                    is LocalTrackStats.LocalStatsBase.LocalAudio -> {
                        val bps = bitrateCalculator.calculateBitrate(stat)
                        // This stays nullable, so the per-track audio stats can carry null while
                        // the totals below count it as 0.
                        val bytesSent = stat.bytesTransported?.toLong()
                        hmsStatsObserver.onLocalAudioStats(
                            stats = HMSLocalAudioStats(
                                roundTripTime = stat.roundTripTime,
                                bytesSent = bytesSent,
                                bitrate = bps,
                            ),
                            track = getTrackForId(it.key) ?: return@forEach,
                            peer = getLocalPeer() ?: return@forEach
                        )
                        publishAudio.apply {
                            availableOutgoingBitrates.add(bps)
                            this.bytesSent += bytesSent ?: 0
                            packetsSent += stat.packetsSent ?: 0
                        }
                    }
                    is AudioStats -> {
                        val bitrate = bitrateCalculator.calculateBitrate(stat)
                        val bytesTransported: Long = stat.bytesTransported?.toLong() ?: 0
                        // Remote entries resolve their peer by track id instead of using the local
                        // peer, and are skipped in the same way if either lookup fails.
                        hmsStatsObserver.onRemoteAudioStats(
                            stats = HMSRemoteAudioStats(
                                jitter = stat.jitter,
                                bytesReceived = bytesTransported,
                                bitrate = bitrate,
                                packetsLost = stat.packetsLost,
                                packetsReceived = stat.packetsReceived,
                            ),
                            track = getTrackForId(it.key) ?: return@forEach,
                            peer = getRemotePeerForTrackId(it.key) ?: return@forEach
                        )
                        // Incoming totals go to the subscribe side, which feeds bytesReceived,
                        // packetsReceived and bitrateReceived in the report.
                        subscribeAudio.apply {
                            this.bytesReceived += bytesTransported
                            availableIncomingBitrates.add(bitrate)
                            packetsReceived += stat.packetsReceived ?: 0
                        }
                    }
                    is VideoStats -> {
                        val bitrate = bitrateCalculator.calculateBitrate(stat)
                        val bytesTransported: Long = stat.bytesTransported?.toLong() ?: 0
                        // Both dimensions must be present: a frame width of 1280 and a height of
                        // 720 give Resolution(1280, 720), but if either is missing the resolution
                        // is null.
                        val resolution =
                            if (stat.frameWidth != null && stat.frameHeight != null) Resolution(
                                stat.frameWidth!!.toInt(),
                                stat.frameHeight!!.toInt()
                            ) else null
                        hmsStatsObserver.onRemoteVideoStats(
                            stats = HMSRemoteVideoStats(
                                jitter = stat.jitter,
                                bytesReceived = bytesTransported,
                                bitrate = bitrate,
                                packetsLost = stat.packetsLost,
                                packetsReceived = stat.packetsReceived,
                                resolution = resolution,
                                frameRate = stat.framesPerSecond
                            ),
                            track = getTrackForId(it.key) ?: return@forEach,
                            peer = getRemotePeerForTrackId(it.key) ?: return@forEach
                        )
                        // This mirrors the remote audio case, so video totals are counted apart
                        // from audio totals until the combined figures are built.
                        subscribeVideo.apply {
                            this.bytesReceived += bytesTransported
                            availableIncomingBitrates.add(bitrate)
                            packetsReceived += stat.packetsReceived ?: 0
                        }
                    }
                    is ConnectionStats.PublishConnection -> {
                        // Each matching entry overwrites the previous one, so only the last
                        // publish connection seen counts.
                        publishRTT = stat.currentRoundTripTime ?: 0.0
                    }
                    is ConnectionStats.SubscribeConnection -> {
                        // A missing subscribe entry leaves 0.0 here, which still enters the
                        // average: a publish RTT of 0.2 with no subscribe entry gives 0.1.
                        subscribeRTT = stat.currentRoundTripTime ?: 0.0
                    }
                    is PeerStats -> { /* no-op */ }
                    else -> {
                        // Kotlin's assert throws only when JVM assertions are enabled; otherwise
                        // an unknown entry is skipped.
                        assert(false) {
                            "Should not have reached here"
                        }
                    }
                }
            }

            // One report is built from the totals once every entry has been counted
            val averageRTT: Double = (subscribeRTT + publishRTT) / 2

            // average() of an empty list is NaN, so a bitrate is NaN when the bundle holds no entry
            // of that kind.
            val videoStats = HMSRTCStats(
                bytesSent = publishVideo.bytesSent,
                bytesReceived = subscribeVideo.bytesReceived,
                packetsLost = 0,
                packetsReceived = subscribeVideo.packetsReceived,
                bitrateReceived = subscribeVideo.availableIncomingBitrates.average(),
                bitrateSent = publishVideo.availableOutgoingBitrates.average(),
                roundTripTime = averageRTT
            )

            // This mirrors the video figures above, using the audio accumulators and the same
            // averaged round-trip time.
            val audioStats = HMSRTCStats(
                bytesSent = publishAudio.bytesSent,
                bytesReceived = subscribeAudio.bytesReceived,
                packetsReceived = subscribeAudio.packetsReceived,
                packetsLost = 0,
                bitrateReceived = subscribeAudio.availableIncomingBitrates.average(),
                bitrateSent = publishAudio.availableOutgoingBitrates.average(),
                roundTripTime = averageRTT
            )

            // The combined bitrate averages the pooled per-track values rather than the audio and
            // video averages: audio [40000] and video [500000, 300000] give 280000, not 220000,
            // and the result stays finite if just one kind is present.
            val combinedStats = HMSRTCStats(
                bytesSent = (videoStats.bytesSent + audioStats.bytesSent),
                bytesReceived = (videoStats.bytesReceived + audioStats.bytesReceived),
                packetsReceived = (videoStats.packetsReceived + audioStats.packetsReceived),
                packetsLost = (videoStats.packetsLost + audioStats.packetsLost),
                bitrateSent = (publishAudio.availableOutgoingBitrates + publishVideo.availableOutgoingBitrates).average(),
                bitrateReceived = (subscribeAudio.availableIncomingBitrates + subscribeVideo.availableIncomingBitrates).average(),
                roundTripTime = averageRTT
            )
            // One report bundles the combined, audio and video figures, so the listener receives
            // all three in a single call.
            val rtcStatsReport = HMSRTCStatsReport(
                combined = combinedStats,
                audio = audioStats,
                video = videoStats
            )

            // Sent once per bundle, after every entry's per-track callback.
            hmsStatsObserver.onRtcStatsReport(rtcStatsReport)
        }
    }

}

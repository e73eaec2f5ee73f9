/*
 * Stats callbacks. Each local or remote audio or video sample arrives with its track and peer,
 * while the combined, audio and video report arrives alone, without either.
 */
package live.hms.video.connection.stats

import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.models.HMSPeerModel

interface StatsListener {
    fun onLocalAudioStats(stats: HMSLocalAudioStats, track: HMSTrack, peer: HMSPeerModel)
    fun onRemoteAudioStats(stats: HMSRemoteAudioStats, track: HMSTrack, peer: HMSPeerModel)
    fun onLocalVideoStats(stats: HMSLocalVideoStats, track: HMSTrack, peer: HMSPeerModel)
    fun onRemoteVideoStats(stats: HMSRemoteVideoStats, track: HMSTrack, peer: HMSPeerModel)
    fun onRtcStatsReport(report: HMSRTCStatsReport)
}

package live.hms.video

import live.hms.stub.StubServers
import live.hms.video.connection.stats.HMSLocalAudioStats
import live.hms.video.connection.stats.HMSLocalVideoStats
import live.hms.video.connection.stats.HMSRTCStatsReport
import live.hms.video.connection.stats.HMSRemoteAudioStats
import live.hms.video.connection.stats.HMSRemoteVideoStats
import live.hms.video.connection.stats.StatsListener
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.models.HMSPeerModel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the stand-in servers and a second peer (-Dguest) that publishes; previews and joins the
 * room -Droom as -Dname, prints every callback, the stats and the network quality while joined
 * for -Dseconds (with the simulated packet loss -Dloss in its first and last third), leaves, and
 * prints the analytics events the servers received.
 */
@RunWith(RobolectricTestRunner::class)
class VideoExample {
    @Test
    fun run() {
        val room = System.getProperty("room") ?: "demo"
        val name = System.getProperty("name") ?: "alice"
        val guest = System.getProperty("guest") ?: "bob"
        val seconds = (System.getProperty("seconds") ?: "21").toLong()
        StubServers().start().use { servers ->
            val context = testContext(servers.eventsUrl)
            val (other, otherListener) = servers.joinPublishing(context, room, guest, "guest")
            val (sdk, listener) = servers.joinPublishing(context, room, name, "host", print = name)
            sdk.setNetworkQualityListener { quality, peer -> println("[$name] quality:${peer.name}:${quality.downlinkQuality}") }
            sdk.setStatsListener(object : StatsListener {
                override fun onLocalAudioStats(stats: HMSLocalAudioStats, track: HMSTrack, peer: HMSPeerModel) = println("[$name] stats:${peer.name}:$stats")
                override fun onRemoteAudioStats(stats: HMSRemoteAudioStats, track: HMSTrack, peer: HMSPeerModel) = println("[$name] stats:${peer.name}:$stats")
                override fun onLocalVideoStats(stats: HMSLocalVideoStats, track: HMSTrack, peer: HMSPeerModel) = println("[$name] stats:${peer.name}:$stats")
                override fun onRemoteVideoStats(stats: HMSRemoteVideoStats, track: HMSTrack, peer: HMSPeerModel) = println("[$name] stats:${peer.name}:$stats")
                override fun onRtcStatsReport(report: HMSRTCStatsReport) = println("[$name] stats:$report")
            })
            // A lossy network for the first and the last third of the stay, a clean one between.
            val loss = System.getProperty("loss") ?: "0.5"
            listOf(loss, null, loss).forEach {
                if (it == null) System.clearProperty("webrtc.stub.packetLoss") else System.setProperty("webrtc.stub.packetLoss", it)
                Thread.sleep(seconds * 1000 / 3)
            }
            System.clearProperty("webrtc.stub.packetLoss")
            sdk.leave(listener)
            waitUntil("the leave") { listener.has("success") || listener.has("failure") }
            waitUntil("$name gone at $guest") { otherListener.has("peer:PEER_LEFT:$name") }
            other.leave(otherListener)
            waitUntil("$guest's leave") { otherListener.has("success") || otherListener.has("failure") }
            println("events over the socket: " + servers.socketEvents.map { "${it.get("peer_id").asString}:${it.get("name").asString}" })
            println("events at the events endpoint: " + servers.events.map { "${it.get("peer_id").asString}:${it.get("event").asString}" })
        }
    }
}

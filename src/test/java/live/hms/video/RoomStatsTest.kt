/*
 * Runs three Robolectric tests of the SDK's stats, network-quality and video-degradation callbacks
 * against a fresh set of StubServers per test instance. Every role in those servers gets a
 * one-second subscribeDegradation recoverGracePeriodSeconds. Loss is switched on and off through
 * the system property webrtc.stub.packetLoss. Tests wait with waitUntil on strings recorded by
 * listeners, and stop() clears the property and leaves every SDK that joinPublishing joined before
 * closing the servers.
 */
package live.hms.video

import java.util.Collections
import live.hms.stub.StubServers
import live.hms.video.connection.stats.HMSLocalAudioStats
import live.hms.video.connection.stats.HMSLocalVideoStats
import live.hms.video.connection.stats.HMSRTCStatsReport
import live.hms.video.connection.stats.HMSRemoteAudioStats
import live.hms.video.connection.stats.HMSRemoteVideoStats
import live.hms.video.connection.stats.StatsListener
import live.hms.video.delegate.HMSSDK
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.models.HMSPeerModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoomStatsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own servers. The apply edits
     * every role's subscribeParams.subscribeDegradation object and throws if a role lacks one. It
     * shortens the recovery grace period so the restore waited for in the last test can come
     * within waitUntil's ten seconds.
     */
    private val servers = StubServers(StubServers.defaultRoles().apply {
        entrySet().forEach { it.value.asJsonObject.getAsJsonObject("subscribeParams").getAsJsonObject("subscribeDegradation").addProperty("recoverGracePeriodSeconds", 1) }
    }).start()
    /**
     * Sends the SDK's analytics to these servers' events endpoint.
     */
    private val context = testContext(servers.eventsUrl)

    @After
    fun stop() {
        // Clears the loss first so a test that fails while loss is on does not leak it into the
        // next one. The servers close last because leaving still talks to them.
        System.clearProperty("webrtc.stub.packetLoss")
        leaveAll()
        servers.close()
    }

    @Test
    fun theConnectionsStatsReachTheStatsListener() {
        val (alice, _) = servers.joinPublishing(context, "room-1", "alice")
        servers.joinPublishing(context, "room-1", "bob")
        // Callbacks may arrive on other threads, and iterating a synchronizedList needs the
        // explicit synchronized blocks used below.
        val seen = Collections.synchronizedList(mutableListOf<String>())
        alice.setStatsListener(object : StatsListener {
            override fun onLocalAudioStats(stats: HMSLocalAudioStats, track: HMSTrack, peer: HMSPeerModel) { seen += "localAudio:${peer.name}:$stats" }
            override fun onRemoteAudioStats(stats: HMSRemoteAudioStats, track: HMSTrack, peer: HMSPeerModel) { seen += "remoteAudio:${peer.name}:$stats" }
            override fun onLocalVideoStats(stats: HMSLocalVideoStats, track: HMSTrack, peer: HMSPeerModel) { seen += "localVideo:${peer.name}:$stats" }
            override fun onRemoteVideoStats(stats: HMSRemoteVideoStats, track: HMSTrack, peer: HMSPeerModel) { seen += "remoteVideo:${peer.name}:$stats" }
            override fun onRtcStatsReport(report: HMSRTCStatsReport) { seen += "report:$report" }
        })
        // A count must begin with a nonzero digit, so "bytesSent=0" from before media flows does
        // not count but "bytesSent=1200" does; this relies on the stats' toString naming those
        // fields.
        val counted = Regex("(bytesSent|bytesReceived)=[1-9]")
        waitUntil("each kind of stats, counted") {
            listOf("localAudio:alice", "localVideo:alice", "remoteAudio:bob", "remoteVideo:bob", "report:")
                .all { kind -> synchronized(seen) { seen.any { it.startsWith(kind) && counted.containsMatchIn(it) } } }
        }
        // One report a bundle, after the callbacks of all its tracks
        val upToLastReport = synchronized(seen) { seen.subList(0, seen.indexOfLast { it.startsWith("report:") } + 1).toList() }
        // The slice ends at the last report; dropping it leaves the four callbacks just before it.
        // Sorting ignores their order, so "remoteVideo, localAudio, localVideo, remoteAudio,
        // report" passes.
        assertEquals(listOf("localAudio", "localVideo", "remoteAudio", "remoteVideo"), upToLastReport.dropLast(1).takeLast(4).map { it.substringBefore(':') }.sorted())
    }

    @Test
    fun previewReportsAFirstQualityAndLossLowersTheJoinedPeersQuality() {
        val preview = RecordingListener()
        // Built directly rather than through joinPublishing, so this SDK is not in the list that
        // leaveAll leaves.
        val alice = HMSSDK.Builder(context).build()
        val request = servers.request("room-1", "alice")
        alice.preview(request, preview)
        waitUntil("the preview's quality") { preview.has("peer:NETWORK_QUALITY_UPDATED:alice") }
        alice.join(request, preview)
        waitUntil("alice joined") { preview.has("peer:PEER_JOINED:alice") }
        servers.joinPublishing(context, "room-1", "bob")

        val qualities = Collections.synchronizedList(mutableListOf<String>())
        // Records "name:downlinkQuality", for example "alice:5".
        alice.setNetworkQualityListener { quality, peer -> qualities += "${peer.name}:${quality.downlinkQuality}" }
        waitUntil("a clean network") { qualities.contains("alice:5") }
        // With 2% loss set, alice's downlink quality is expected to fall to 1.
        System.setProperty("webrtc.stub.packetLoss", "0.02")
        waitUntil("a lossy network") { qualities.contains("alice:1") }
    }

    @Test
    fun lossDegradesTheLowestPriorityVideoFirstAndRecoveryRestoresIt() {
        val (_, alice) = servers.joinPublishing(context, "room-1", "alice")
        servers.joinPublishing(context, "room-1", "bob", "host")
        servers.joinPublishing(context, "room-1", "carol", "guest")
        // Waits for four TRACK_ADDED lines at alice's listener before any loss is applied.
        waitUntil("both videos at alice") { alice.events.count { it.startsWith("track:TRACK_ADDED") } == 4 }

        System.setProperty("webrtc.stub.packetLoss", "0.5")
        waitUntil("both videos degraded") { alice.has("track:TRACK_DEGRADED:bob") && alice.has("track:TRACK_DEGRADED:carol") }
        // The guest carol's video must be the first to degrade, ahead of the host bob's.
        assertEquals("track:TRACK_DEGRADED:carol", alice.events.first { it.startsWith("track:TRACK_DEGRADED") })
        System.clearProperty("webrtc.stub.packetLoss")
        // Clearing the loss starts recovery, which the one-second grace period keeps short.
        waitUntil("both videos restored") { alice.has("track:TRACK_RESTORED:bob") && alice.has("track:TRACK_RESTORED:carol") }
        // Recovery runs the other way: the host's video is restored first.
        assertEquals("track:TRACK_RESTORED:bob", alice.events.first { it.startsWith("track:TRACK_RESTORED") })
        waitUntil("the degradation event") { servers.socketEvents.any { it.get("name").asString == "video.degradation.stats" } }
        // has matches by prefix, so any "failure:code" line fails the test.
        assertFalse(alice.has("failure"))
    }
}

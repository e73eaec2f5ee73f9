/*
 * Tests room-wide state changes and server error answers between two clients in room-1: alice as
 * host, and bob as a guest publishing tracks. Each test starts one change from alice's SDK and
 * waits until bob's SDK shows it in getRoom or getPeers and alice's listener holds the matching
 * success or state event. The last test collects failure codes from actions the servers refuse. It
 * then shows that a send to a peer who has left, and a call from an SDK that has left, also end in
 * onFailure.
 */
package live.hms.video

import live.hms.stub.StubServers
import live.hms.video.delegate.TracksListener
import live.hms.video.sdk.models.HLSMeetingURLVariant
import live.hms.video.sdk.models.PeerMessage
import live.hms.video.sdk.models.PeerRequest
import live.hms.video.sdk.models.SignalEvent
import live.hms.video.sdk.models.TrackModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Room state (streaming, recording, screen share, the store's answers) and server errors, two clients in one room. */
@RunWith(RobolectricTestRunner::class)
class RoomStateTest {
    private val servers = StubServers().start()

    @After
    fun stop() = servers.close()

    private fun join(user: String, role: String = "host", tracks: Boolean = false) = servers.joinRoom1(user, role, tracks)

    /**
     * Waits until alice sees bob, so both clients are in the room before any action.
     */
    private fun twoClients(): Pair<Client, Client> {
        val alice = join("alice")
        val bob = join("bob", "guest", tracks = true)
        waitUntil("alice sees bob") { alice.listener.has("peer:PEER_JOINED:bob") }
        return alice to bob
    }

    @Test
    fun rtmpAndRecordingStartAndStopAndEveryPeerIsTold() {
        val (alice, bob) = twoClients()
        // The request carries a meeting URL, one RTMP URL and true as its last argument, and both
        // the RTMP and the browser-recording states turn on.
        alice.sdk.startRtmpOrRecording(PeerMessage("http://127.0.0.1/meeting", listOf("rtmp://127.0.0.1/live"), true), alice.listener)
        waitUntil("started") { alice.listener.has("room:RTMP_STATE_UPDATED") && alice.listener.has("room:RECORDING_STATE_UPDATED") }
        waitUntil("bob told") { bob.sdk.getRoom()?.streaming?.rtmp?.enabled == true && bob.sdk.getRoom()?.recording?.browser?.enabled == true }
        alice.sdk.stopRtmpAndRecording(alice.listener)
        waitUntil("stopped") { bob.sdk.getRoom()?.streaming?.rtmp?.enabled == false && bob.sdk.getRoom()?.recording?.browser?.enabled == false }
        // The two successes answer the start and the stop.
        waitUntil("both succeeded") { alice.listener.events.count { it == "success" } == 2 }
    }

    @Test
    fun hlsStartsAndStopsAndEveryPeerIsTold() {
        val (alice, bob) = twoClients()
        alice.sdk.startHLSStreaming(SignalEvent(listOf(HLSMeetingURLVariant("http://127.0.0.1/meeting"))), alice.listener)
        waitUntil("started") { bob.sdk.getRoom()?.streaming?.hls?.enabled == true && alice.listener.has("success") }
        assertEquals("http://127.0.0.1/meeting", bob.sdk.getRoom()!!.streaming!!.hls.variants.single().meetingUrl)
        alice.sdk.stopHLSStreaming(null, alice.listener)
        waitUntil("stopped") { bob.sdk.getRoom()?.streaming?.hls?.enabled == false && alice.listener.has("room:HLS_STATE_UPDATED") }
    }

    @Test
    fun aScreenShareIsPublishedAndUnpublishedAndTheOtherPeerSeesIt() {
        val (alice, bob) = twoClients()
        alice.sdk.startScreenShare(alice.listener, null)
        // Bob sees the share as an auxiliary track with source "screen" on alice's peer; it
        // disappears once she stops.
        waitUntil("screen seen") { alice.listener.has("success") && bob.sdk.getPeers().single { it.name == "alice" }.auxiliaryTracks.any { it.source == "screen" } }
        assertTrue(alice.sdk.isScreenSharing())
        alice.sdk.stopScreenShare(alice.listener)
        waitUntil("screen gone") { bob.sdk.getPeers().single { it.name == "alice" }.auxiliaryTracks.isEmpty() && alice.listener.events.count { it == "success" } == 2 }
        assertFalse(alice.sdk.isScreenSharing())
    }

    @Test
    fun theGettersAndTheObserverAnswerFromTheStore() {
        val (alice, _) = twoClients()
        // Both of bob's tracks must arrive before the getters are read, since the observer below
        // must report exactly two.
        waitUntil("bob's tracks") { alice.listener.events.count { it == "track:TRACK_ADDED:bob" } == 2 }
        assertEquals("alice", alice.sdk.getLocalPeer()!!.name)
        // getPeers lists remote peers only, while the room's peers include the local one.
        assertEquals(listOf("bob"), alice.sdk.getPeers().map { it.name })
        assertEquals(setOf("host", "guest", "viewer"), alice.sdk.getRoles().map { it.name }.toSet())
        assertEquals("room-1", alice.sdk.getRoom()!!.roomId)
        assertEquals(setOf("alice", "bob"), alice.sdk.getRoom()!!.peers.map { it.name }.toSet())
        val seen = mutableListOf<List<TrackModel>>()
        alice.sdk.addObserver(object : TracksListener {
            override fun onTracks(tracks: Array<TrackModel>) { seen += tracks.toList() }
        })
        // seen already holds one list when addObserver returns, so the observer is called once
        // during registration with the tracks already known.
        assertEquals(2, seen.single().size)
    }

    @Test
    fun aServerErrorOrAClosedSocketReachesOnFailure() {
        val (alice, bob) = twoClients()
        // Each action must fail with the given code. Bob, a guest, may not end the room or remove
        // a peer; alice stops RTMP and HLS that were never started here; and a request with an
        // unknown token is not found.
        val failures = listOf(
            { l: RecordingListener -> bob.sdk.endRoom("no", false, l) } to 403,
            { l: RecordingListener -> bob.sdk.removePeer(bob.sdk.getPeers().single(), "no", l) } to 403,
            { l: RecordingListener -> alice.sdk.stopRtmpAndRecording(l) } to 400,
            { l: RecordingListener -> alice.sdk.stopHLSStreaming(null, l) } to 400,
            { l: RecordingListener -> alice.sdk.sendRequest(PeerRequest(null, role = "viewer", token = "none"), l) } to 404,
        )
        // A fresh listener per action ties each failure to its own action.
        failures.forEach { (action, code) ->
            val listener = RecordingListener()
            action(listener)
            waitUntil("failure $code") { listener.failure != null }
            assertEquals(code, listener.failure!!.code)
        }
        // Bob's peer is read while he is still in the room, so he can be targeted after he leaves.
        val bobPeer = alice.sdk.getPeers().single()
        bob.sdk.leave(bob.listener)
        waitUntil("bob left") { alice.listener.has("peer:PEER_LEFT:bob") }
        val listener = RecordingListener()
        alice.sdk.sendDirectMessage("hi", "chat", bobPeer, listener)
        waitUntil("message failure") { listener.failure != null }
        assertEquals(404, listener.failure!!.code)
        val closed = RecordingListener()
        // After leaving, bob's SDK fails the name change; any failure counts, with no particular
        // code required.
        bob.sdk.changeName("robert", closed)
        waitUntil("closed socket") { closed.failure != null }
    }
}

/*
 * Tests in-room actions between clients that each hold their own HMSSDK and RecordingListener,
 * joined to room-1 through the StubServers started for each test instance. Every test joins its
 * users and waits on listener events before acting. One SDK then sends a message, name, role,
 * mute, removal or end-room request, and the test waits until the other listeners, and the
 * sender's own success or item events, show the result. Events are strings such as
 * "peer:PEER_JOINED:bob", "message:hello all" or "success".
 */
package live.hms.video

import live.hms.stub.StubServers
import live.hms.video.sdk.models.PeerRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Two or three clients in one room on the stand-in servers, each action from one to the others. */
@RunWith(RobolectricTestRunner::class)
class RoomActionsTest {
    private val servers = StubServers().start()

    @After
    fun stop() = servers.close()

    /**
     * Defaults to a host that publishes no tracks; the role names used here are host, guest and
     * viewer.
     */
    private fun join(user: String, role: String = "host", tracks: Boolean = false) = servers.joinRoom1(user, role, tracks)

    /**
     * Empties a listener's event log so later counts start from zero.
     */
    private fun RecordingListener.clear() = events.clear()

    @Test
    fun broadcastDirectAndGroupMessagesReachTheirPeersOnly() {
        val alice = join("alice")
        val bob = join("bob", "guest")
        val carol = join("carol", "viewer")
        // Both joins must be seen first, or the broadcast could go out before a peer is in the
        // room.
        waitUntil("alice sees both") { alice.listener.has("peer:PEER_JOINED:carol") && alice.listener.has("peer:PEER_JOINED:bob") }

        alice.sdk.sendBroadcastMessage("hello all", "chat", alice.listener)
        waitUntil("broadcast") { bob.listener.has("message:hello all") && carol.listener.has("message:hello all") }
        val bobPeer = alice.sdk.getPeers().first { it.name == "bob" }
        alice.sdk.sendDirectMessage("hello bob", "chat", bobPeer, alice.listener)
        val guest = alice.sdk.getRoles().first { it.name == "guest" }
        alice.sdk.sendGroupMessage("hello guests", "chat", listOf(guest), alice.listener)
        // Alice's listener gets one item: event per send she makes, so three means the broadcast,
        // direct and group sends have all been answered.
        waitUntil("direct and group") { bob.listener.has("message:hello guests") && alice.listener.events.count { it.startsWith("item:") } == 3 }
        assertTrue(bob.listener.has("message:hello bob"))
        // Carol, a viewer, is neither the direct target nor in the guest role, and the sender
        // hears none of her own messages.
        assertFalse(carol.listener.has("message:hello bob") || carol.listener.has("message:hello guests") || alice.listener.has("message:"))
    }

    @Test
    fun nameAndMetadataChangesReachTheOtherPeer() {
        val alice = join("alice")
        val bob = join("bob", "guest")
        waitUntil("alice sees bob") { alice.listener.has("peer:PEER_JOINED:bob") }
        bob.sdk.changeName("robert", bob.listener)
        waitUntil("name") { alice.listener.has("peer:NAME_CHANGED:robert") }
        bob.sdk.changeMetadata("{\"hand\":true}", bob.listener)
        // Bob's two success events answer the name change and the metadata change; by the time the
        // metadata event arrives, alice already knows him as robert.
        waitUntil("metadata") { alice.listener.has("peer:METADATA_CHANGED:robert") && bob.listener.events.count { it == "success" } == 2 }
        assertEquals("{\"hand\":true}", alice.sdk.getPeers().single().metadata)
        assertEquals("robert", bob.sdk.getLocalPeer()!!.name)
    }

    @Test
    fun aRoleChangeRequestIsReceivedAndAcceptedAndEveryoneSeesTheNewRole() {
        val alice = join("alice")
        val bob = join("bob", "guest")
        waitUntil("alice sees bob") { alice.listener.has("peer:PEER_JOINED:bob") }
        val viewer = alice.sdk.getRoles().first { it.name == "viewer" }
        // With the third argument false, bob receives a request to answer, seen as
        // roleChange:viewer; alice's success only confirms that the request was sent.
        alice.sdk.changePeerRole(alice.sdk.getPeers().single(), viewer, false, alice.listener)
        waitUntil("request") { bob.listener.has("roleChange:viewer") && alice.listener.has("success") }
        val request = bob.listener.roleChanges.single()
        // Accepting means sending back a PeerRequest built from the request's sender, suggested
        // role name and token.
        bob.sdk.sendRequest(PeerRequest(request.requestedBy, role = request.suggestedRole.name, token = request.token), bob.listener)
        waitUntil("new role") { alice.listener.has("peer:ROLE_CHANGED:bob") && bob.listener.has("peer:ROLE_CHANGED:bob") && bob.listener.has("success") }
        assertEquals("viewer", alice.sdk.getPeers().single().roleChangeRequest?.name)
        assertEquals("viewer", bob.sdk.getLocalPeer()?.roleChangeRequest?.name)
    }

    @Test
    fun muteRequestsReachThePeersTheyAreMeantFor() {
        val alice = join("alice")
        val bob = join("bob", "guest", tracks = true)
        val carol = join("carol", "viewer")
        waitUntil("alice sees bob's tracks") { alice.listener.has("track:TRACK_ADDED:bob") }
        val audio = alice.sdk.getPeers().first { it.name == "bob" }.audioTrack!!
        // A mute request for one remote track reaches bob as a message:mute event.
        alice.sdk.changeRemoteTrackState(audio, true, alice.listener)
        waitUntil("track mute request") { bob.listener.has("message:mute") && alice.listener.has("success") }
        // Only bob's log is cleared, so his count below holds only mutes from the role request,
        // while alice's two successes cover both requests.
        bob.listener.clear()
        alice.sdk.changeTrackStateForRoles(true, null, null, listOf(alice.sdk.getRoles().first { it.name == "guest" }), alice.listener)
        // With null track type and source, the guest-role mute gives bob two mute messages.
        waitUntil("mute by role") { bob.listener.events.count { it == "message:mute" } == 2 && alice.listener.events.count { it == "success" } == 2 }
        assertFalse(carol.listener.has("message:"))
    }

    @Test
    fun removedPeersAreToldAndDisconnectedAndALockedEndedRoomRefusesJoins() {
        val alice = join("alice")
        val bob = join("bob", "guest")
        val carol = join("carol", "guest")
        // Bob's removal reaches him as an error event and every remaining peer as PEER_LEFT; his
        // SDK then drops its room.
        alice.sdk.removePeer(alice.sdk.getPeers().first { it.name == "bob" }, "spam", alice.listener)
        waitUntil("bob removed") { bob.listener.has("error:") && alice.listener.has("peer:PEER_LEFT:bob") && carol.listener.has("peer:PEER_LEFT:bob") }
        waitUntil("bob left") { bob.sdk.getRoom() == null }
        // The true argument locks the room, so dave's later join to room-1 is refused with 403.
        alice.sdk.endRoom("over", true, alice.listener)
        waitUntil("room ended") { carol.listener.has("error:") && alice.listener.has("success") && carol.sdk.getRoom() == null }
        val dave = servers.join("room-1", "dave", "host")
        waitUntil("dave refused") { dave.listener.failure != null }
        assertEquals(403, dave.listener.failure!!.code)
    }
}

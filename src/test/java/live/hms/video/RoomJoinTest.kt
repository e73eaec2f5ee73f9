/*
 * Tests preview, join, leave and rejoin, and join failures, with SDKs built on one context that
 * points at the StubServers events URL. Successes are read from each RecordingListener's ordered
 * event strings, and failures from its failure code once one arrives. The failure test also runs
 * its own one-connection HTTP server on a free loopback port, which cuts a response off mid-body.
 */
package live.hms.video

import android.Manifest
import android.app.Application
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import live.hms.stub.StubServers
import live.hms.video.delegate.HMSSDK
import live.hms.video.sdk.models.PreviewRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RoomJoinTest {
    private val servers = StubServers().start()
    private val context = testContext(servers.eventsUrl)

    @After
    fun stop() = servers.close()

    private fun request(user: String) = servers.request("room-1", user)

    @Test
    fun previewHandsTheLocalTracksToItsListener() {
        // Both permissions are granted so preview can create the microphone and camera tracks it
        // reports.
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        val listener = RecordingListener()
        HMSSDK.Builder(context).build().preview(request("alice"), listener)
        waitUntil("local tracks") { listener.has("tracks:") }
        assertTrue(listener.events.contains("tracks:[AUDIO, VIDEO]"))
        assertTrue(listener.events.contains("room:ROOM_JOINED:room-1"))
    }

    @Test
    fun joinReportsTheRoomTheLocalPeerAndThePeersAlreadyThere() {
        val alice = RecordingListener()
        HMSSDK.Builder(context).build().join(request("alice"), alice)
        waitUntil("alice joined") { alice.has("peer:PEER_JOINED:alice") }

        val bob = RecordingListener()
        HMSSDK.Builder(context).build().join(request("bob"), bob)
        waitUntil("bob sees alice") { bob.has("peer:PEER_JOINED:alice") }
        // Bob's events come in exactly this order with nothing else: the room, then himself, then
        // alice, who was already there.
        assertEquals(listOf("room:ROOM_JOINED:room-1", "peer:PEER_JOINED:bob", "peer:PEER_JOINED:alice"), bob.events)
    }

    @Test
    fun aSecondClientsJoinLeaveAndRejoinReachTheFirstAndLeaveReportsSuccess() {
        val alice = RecordingListener()
        val aliceSdk = HMSSDK.Builder(context).build()
        aliceSdk.join(request("alice"), alice)
        waitUntil("alice joined") { alice.has("peer:PEER_JOINED:alice") }

        val bob = RecordingListener()
        val bobSdk = HMSSDK.Builder(context).build()
        bobSdk.join(request("bob"), bob)
        waitUntil("alice sees bob") { alice.has("peer:PEER_JOINED:bob") }

        bobSdk.leave(bob)
        waitUntil("bob left") { bob.has("success") && alice.has("peer:PEER_LEFT:bob") }
        // The same SDK joins again, its ICE candidates held until the new join is answered
        bobSdk.join(request("bob"), bob)
        // Each listener must show bob joining twice, once per join, and bob's SDK must report no
        // error during the rejoin.
        waitUntil("bob back") { listOf(alice, bob).all { l -> l.events.count { it == "peer:PEER_JOINED:bob" } == 2 } }
        assertFalse(bob.has("error:"))
        aliceSdk.leave(alice)
        waitUntil("alice left") { alice.has("success") }
        assertEquals(null, alice.failure)
    }

    @Test
    fun aBadTokenARefusedTokenAndAnUnreachableOrDroppedServerReachOnFailure() {
        val sdk = HMSSDK.Builder(context).build()
        // An init endpoint that drops the connection while its 200 response's body is read
        val dropping = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) {
            // Reads the request headers up to the blank line that ends them, then answers.
            dropping.accept().use { s ->
                s.getInputStream().bufferedReader().let { r -> while (r.readLine().isNotEmpty()) Unit }
                // Promises a 100-byte body but sends one byte; use then closes the socket, so the
                // client loses the connection while reading the body.
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n{".toByteArray())
            }
        }
        // mapOf keeps insertion order, so the cases run as listed. A malformed token and a token
        // signed by a different StubServers instance both give 4001; an unreachable and a dropping
        // init endpoint both give 1003.
        val cases = mapOf(
            PreviewRequest("not-a-token", "alice", initEndpoint = servers.initUrl) to 4001,
            PreviewRequest(StubServers().use { it.token("room-1", "bob", "host") }, "bob", initEndpoint = servers.initUrl) to 4001,
            PreviewRequest(servers.token("room-1", "carol", "host"), "carol", initEndpoint = "http://127.0.0.1:9/init") to 1003,
            PreviewRequest(servers.token("room-1", "dave", "host"), "dave", initEndpoint = "http://127.0.0.1:${dropping.localPort}/init") to 1003,
        )
        cases.forEach { (request, code) ->
            val listener = RecordingListener()
            sdk.join(request, listener)
            waitUntil("failure of ${request.name}") { listener.failure != null }
            assertEquals(code, listener.failure!!.code)
            // A failed join must report no room event.
            assertFalse(listener.has("room:"))
        }
        dropping.close()
    }
}

/*
 * Checks where the SDK's analytics events go. While a client is joined they go over the events
 * socket and are recorded in servers.socketEvents. When they cannot be sent they are kept in the
 * local EventsDatabase. From there they go to servers.events the next time an SDK is built with a
 * reachable events URL, after which the stored rows are removed.
 */
package live.hms.video

import android.media.AudioManager
import kotlinx.coroutines.runBlocking
import live.hms.stub.StubServers
import live.hms.video.database.EventsDatabase
import live.hms.video.delegate.HMSSDK
import live.hms.video.sdk.models.PreviewRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RoomAnalyticsTest {
    private val servers = StubServers().start()

    @After
    fun stop() {
        // Clients leave before the servers close.
        leaveAll()
        servers.close()
    }

    /**
     * Returns the first socket event with that name, and with that peer_id when one is given, or
     * null if none matches.
     */
    private fun socketEvent(name: String, peer: String? = null) =
        servers.socketEvents.firstOrNull { it.get("name").asString == name && (peer == null || it.get("peer_id").asString == peer) }

    @Test
    fun eventsGoOverTheSocketWhileJoinedAndUnsentOnesAreKeptUntilTheNextStart() {
        val context = testContext(servers.eventsUrl)
        servers.joinPublishing(context, "room-1", "alice")
        waitUntil("alice's join event on the socket") { socketEvent("join.success", "alice") != null }

        val offline = testContext()
        // Bob's context has no events URL and his init endpoint cannot be reached, so his
        // join.failure event can only be stored.
        HMSSDK.Builder(offline).build().join(PreviewRequest(servers.token("room-1", "bob", "host"), "bob", initEndpoint = "http://127.0.0.1:9/init"), RecordingListener())
        val dao = EventsDatabase.getInstance(offline).eventsDao()
        waitUntil("bob's failed join kept") { runBlocking { dao.getAll() }.any { it.eventName == "join.failure" } }
        assertEquals(0, servers.events.size)

        // Building an SDK whose context has the events URL sends the stored backlog; the wait ends
        // only once the server has it and the table is empty.
        HMSSDK.Builder(testContext(servers.eventsUrl)).build()
        waitUntil("the backlog sent and deleted") { servers.events.any { it.get("event").asString == "join.failure" } && runBlocking { dao.getAll() }.isEmpty() }
    }

    @Test
    fun theDetectorReportsTrackDataThatOutlivesItsPeer() {
        val context = testContext(servers.eventsUrl)
        servers.joinPublishing(context, "room-1", "alice")
        val (bob, bobListener) = servers.joinPublishing(context, "room-1", "bob")
        bob.leave(bobListener)
        waitUntil("bob left") { bobListener.has("success") }
        waitUntil("the inconsistency on the socket") { socketEvent("consistency.failed", "alice") != null }
    }

    @Test
    fun aTransientFocusLossMutesTheRoomAndIsReported() {
        val context = testContext(servers.eventsUrl)
        servers.joinPublishing(context, "room-1", "alice")
        val (bob, listener) = servers.joinPublishing(context, "room-1", "bob")
        waitUntil("alice's audio at bob") { listener.has("track:TRACK_ADDED:alice") }
        // The listener from the SDK's last audio-focus request is called directly, as if another
        // app had taken focus.
        val focus = shadowOf(context.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener
        // Repeated until the SDK, which starts listening just after its join, has heard it.
        waitUntil("the focus event on the socket") {
            focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
            Thread.sleep(200)
            socketEvent("audio.focus.owned", "bob") != null
        }
        // A transient loss is reported with focusGained false, and bob's copy of alice's audio is
        // turned down to volume 0.0.
        assertEquals("false", socketEvent("audio.focus.owned", "bob")!!.getAsJsonObject("info").get("focusGained").asString)
        waitUntil("alice muted at bob") { bob.getPeers().single().audioTrack?.volume == 0.0 }
    }
}

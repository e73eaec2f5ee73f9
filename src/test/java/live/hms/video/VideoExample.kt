package live.hms.video

import live.hms.stub.StubServers
import live.hms.video.delegate.HMSSDK
import live.hms.video.sdk.models.PreviewRequest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the stand-in servers, joins the room -Droom as -Dname, prints every callback, and leaves.
 */
@RunWith(RobolectricTestRunner::class)
class VideoExample {
    @Test
    fun run() {
        val room = System.getProperty("room") ?: "demo"
        val name = System.getProperty("name") ?: "alice"
        StubServers().start().use { servers ->
            val listener = RecordingListener(print = name)
            val sdk = HMSSDK.Builder(testContext(servers.eventsUrl)).build()
            sdk.join(PreviewRequest(servers.token(room, name, "host"), name, initEndpoint = servers.initUrl), listener)
            waitUntil("the join") { listener.has("peer:PEER_JOINED:$name") || listener.failure != null }
            sdk.leave(listener)
            waitUntil("the leave") { listener.has("success") || listener.has("failure") }
        }
    }
}

/*
 * Shared helpers for the SDK tests. request and testContext give each SDK a token from StubServers
 * and a context whose analytics go to a chosen endpoint. join, joinRoom1 and joinPublishing build
 * SDKs and drive preview then join. waitUntil polls a condition while idling the main looper, so
 * work posted there runs under Robolectric. joinPublishing records each SDK in joined and leaveAll
 * drains that list, while RecordingListener turns every callback into a "kind:detail" line that
 * the waits match by prefix.
 */
package live.hms.video

import android.Manifest
import android.app.Application
import android.content.Context
import android.os.Looper
import java.util.Collections
import live.hms.stub.StubServers
import live.hms.video.delegate.HMSSDK
import live.hms.video.delegate.HMSUpdateListener
import live.hms.video.delegate.ItemListener
import live.hms.video.delegate.RoomListener
import live.hms.video.delegate.SuccessListener
import live.hms.video.error.HMSException
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.models.Alert
import live.hms.video.sdk.models.HMSPeerModel
import live.hms.video.sdk.models.ItemModel
import live.hms.video.sdk.models.LocalPeer
import live.hms.video.sdk.models.PeerRequest
import live.hms.video.sdk.models.PreviewRequest
import live.hms.video.sdk.models.enums.HMSPeerUpdate
import live.hms.video.sdk.models.enums.HMSRoomUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import live.hms.video.sdk.models.requests.RoleChangeEvent
import org.robolectric.Shadows.shadowOf

/** The preview and join request of [user] as [role] in [room], with a token these servers mint. */
fun StubServers.request(room: String, user: String, role: String = "host") = PreviewRequest(token(room, user, role), user, initEndpoint = initUrl)

/**
 * The app context of the test, with the device id a real device has; analytics go to this machine
 * (a closed port unless a test starts the events endpoint).
 */
fun testContext(events: String = "http://127.0.0.1:9/events"): android.content.Context = org.robolectric.RuntimeEnvironment.getApplication().also {
    // EventsApi.endpoint is set on the shared object, so the most recent call decides where every
    // SDK sends analytics.
    live.hms.video.analytics.EventsApi.endpoint = events
    android.provider.Settings.Secure.putString(it.contentResolver, android.provider.Settings.Secure.ANDROID_ID, "test-device")
}

/** An SDK and the listener of all its callbacks. */
class Client(val sdk: live.hms.video.delegate.HMSSDK, val listener: RecordingListener)

/**
 * Builds an SDK and joins [user] as [role] to [room] on these servers, after a preview that makes
 * its audio and video when [tracks]; does not wait.
 */
fun live.hms.stub.StubServers.join(room: String, user: String, role: String, tracks: Boolean = false, print: String? = null): Client {
    val context = testContext(eventsUrl)
    val client = Client(live.hms.video.delegate.HMSSDK.Builder(context).build(), RecordingListener(print))
    val request = request(room, user, role)
    /**
     * Only with tracks are permissions granted and a preview run, so the preview can make audio
     * and video; without tracks the join goes ahead directly.
     */
    if (tracks) {
        shadowOf(context as android.app.Application).grantPermissions(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.CAMERA)
        client.sdk.preview(request, client.listener)
    }
    /**
     * Join follows the preview without waiting for its tracks, unlike joinPublishing.
     */
    client.sdk.join(request, client.listener)
    return client
}

/** [join] into "room-1", waiting until the client has joined. */
fun live.hms.stub.StubServers.joinRoom1(user: String, role: String = "host", tracks: Boolean = false): Client =
    join("room-1", user, role, tracks).also { client -> waitUntil("$user joined") { client.listener.has("peer:PEER_JOINED:$user") } }

/** Idles the main looper until the condition holds, for at most ten seconds. */
fun waitUntil(what: String, condition: () -> Boolean) {
    // The deadline uses wall-clock time. The condition is checked before each round, and the first
    // false result after ten seconds throws IllegalStateException.
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        // Runs the tasks queued on the main looper; the 20 ms sleep then gives background threads
        // time, for at most about 500 rounds.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/**
 * Only joinPublishing adds to this list, so SDKs built elsewhere are never left by leaveAll.
 */
private val joined = Collections.synchronizedList(mutableListOf<HMSSDK>())

/** Leaves the room with every SDK that [joinPublishing] joined, so that none keeps running into the next test. */
fun leaveAll() = synchronized(joined) { joined.toList().also { joined.clear() } }.forEach { sdk ->
    val listener = RecordingListener()
    // A fresh listener for each leave keeps its "success" apart from the SDK's other callbacks.
    sdk.leave(listener)
    // A failed leave also ends the wait, and it does not throw.
    waitUntil("the leave") { listener.has("success") || listener.failure != null }
}

/** Previews as [user] in [role] (so that the peer publishes its camera and microphone), then joins [room]. */
fun StubServers.joinPublishing(context: Context, room: String, user: String, role: String = "host", print: String? = null): Pair<HMSSDK, RecordingListener> {
    // Permissions are granted before the preview so the peer can publish its camera and
    // microphone.
    shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
    val request = request(room, user, role)
    // Registered before preview and join, so leaveAll also leaves an SDK whose join failed.
    val sdk = HMSSDK.Builder(context).build().also { joined += it }
    val listener = RecordingListener(print)
    sdk.preview(request, listener)
    // "tracks:" is the line that onTrackUpdate(localPeer, tracks) writes once the preview has made
    // local tracks.
    waitUntil("$user's preview") { listener.has("tracks:") || listener.failure != null }
    sdk.join(request, listener)
    // Both waits also end on failure, and nothing throws, so callers must check listener.failure
    // themselves.
    waitUntil("$user's join") { listener.has("peer:PEER_JOINED:$user") || listener.failure != null }
    return sdk to listener
}

/** Records every callback as one line, "kind:detail", and prints it when asked to. */
class RecordingListener(private val print: String? = null) : HMSUpdateListener, RoomListener, SuccessListener, ItemListener {
    /**
     * Copy-on-write, so waits can iterate while callbacks add lines from other threads.
     */
    val events: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()
    /**
     * Holds the latest failure; a later one overwrites it.
     */
    var failure: HMSException? = null
    val roleChanges: MutableList<RoleChangeEvent> = java.util.concurrent.CopyOnWriteArrayList()

    /**
     * Every `events += …` in this class goes through this operator and prints "[print] line" when
     * print is set. roleChanges += uses the standard operator because its element type differs.
     */
    private operator fun MutableList<String>.plusAssign(line: String) {
        add(line)
        print?.let { println("[$it] $line") }
    }

    /**
     * A prefix match, so has("peer:PEER_JOINED:al") also matches a peer named "alice".
     */
    fun has(prefix: String) = events.any { it.startsWith(prefix) }

    override fun onRoomUpdate(roomUpdate: HMSRoomUpdate, localPeer: LocalPeer) { events += "room:$roomUpdate:${localPeer.roomId}" }
    override fun onPeerUpdate(peerUpdate: HMSPeerUpdate, peer: HMSPeerModel) { events += "peer:$peerUpdate:${peer.name}" }
    override fun onTrackUpdate(trackUpdate: HMSTrackUpdate, track: HMSTrack, peer: HMSPeerModel) { events += "track:$trackUpdate:${peer.name}" }
    override fun onTrackUpdate(localPeer: LocalPeer, hmsTracks: Array<HMSTrack>) { events += "tracks:${hmsTracks.map { it.type }}" }
    override fun onError(error: HMSException) { events += "error:${error.code}" }
    /**
     * The field is set before the line is added, so a waiter that sees "failure:" can read the
     * exception.
     */
    override fun onFailure(error: HMSException) { failure = error; events += "failure:${error.code}" }
    override fun onAlert(notification: Alert) { events += "alert:${notification.title}" }
    override fun onRoomChanged(self: LocalPeer) { events += "roomChanged" }
    override fun onMessage(message: PeerRequest) { events += "message:${message.message}" }
    /**
     * The whole event is kept because VideoExample answers it with its requestedBy and token.
     */
    override fun onRoleChange(request: RoleChangeEvent) { roleChanges += request; events += "roleChange:${request.suggestedRole.name}" }
    override fun onReconnected() { events += "reconnected" }
    override fun onSuccess() { events += "success" }
    override fun onItem(item: ItemModel) { events += "item:$item" }
}

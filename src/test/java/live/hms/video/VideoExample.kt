/*
 * Runs as a manual scenario in which local functions (joinOther, otherPeer, role, after) close
 * over the host SDK, its listener and the guest client. Each command runs an action on the host
 * and then polls a listener until the expected line appears or the host fails. Loss is controlled
 * through the webrtc.stub.packetLoss system property. The scenario ends with both leaves and a
 * print of what the servers collected.
 */
package live.hms.video

import live.hms.stub.StubServers
import live.hms.video.connection.stats.HMSLocalAudioStats
import live.hms.video.connection.stats.HMSLocalVideoStats
import live.hms.video.connection.stats.HMSRTCStatsReport
import live.hms.video.connection.stats.HMSRemoteAudioStats
import live.hms.video.connection.stats.HMSRemoteVideoStats
import live.hms.video.connection.stats.StatsListener
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.HMSTrackType
import live.hms.video.sdk.models.HLSMeetingURLVariant
import live.hms.video.sdk.models.HMSPeerModel
import live.hms.video.sdk.models.PeerMessage
import live.hms.video.sdk.models.PeerRequest
import live.hms.video.sdk.models.SignalEvent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the stand-in servers; previews and joins the room -Droom as -Dname (host), then a second
 * client, -Dother, joins as a guest with its audio and video. Every callback of both is printed,
 * and the host's stats and network quality while joined. With -Dcommands (a comma-separated list of
 * message, role, mute, remove, hls, rtmp, end) the host runs each command in turn; without, both
 * stay -Dseconds with the simulated packet loss -Dloss in its first and last third. Then they leave,
 * and the analytics events the servers received are printed.
 */
@RunWith(RobolectricTestRunner::class)
class VideoExample {
    @Test
    fun run() {
        val room = System.getProperty("room") ?: "demo"
        val name = System.getProperty("name") ?: "alice"
        val other = System.getProperty("other") ?: "bob"
        // An unset property becomes "", which splits to [""] and is filtered out, giving an empty
        // list; "message, role" gives ["message", "role"].
        val commands = System.getProperty("commands").orEmpty().split(",").map { it.trim() }.filter { it.isNotEmpty() }
        // The default of 21 gives three phases of 7000 ms each; a non-numeric value throws
        // NumberFormatException.
        val seconds = (System.getProperty("seconds") ?: "21").toLong()
        // use closes the servers on every exit, including the early return and a thrown wait.
        StubServers().start().use { servers ->
            val context = testContext(servers.eventsUrl)
            val (sdk, listener) = servers.joinPublishing(context, room, name, "host", print = name)
            sdk.setNetworkQualityListener { quality, peer -> println("[$name] quality:${peer.name}:${quality.downlinkQuality}") }
            sdk.setStatsListener(object : StatsListener {
                override fun onLocalAudioStats(stats: HMSLocalAudioStats, track: HMSTrack, peer: HMSPeerModel) = println("[$name] stats:${peer.name}:$stats")
                override fun onRemoteAudioStats(stats: HMSRemoteAudioStats, track: HMSTrack, peer: HMSPeerModel) = println("[$name] stats:${peer.name}:$stats")
                override fun onLocalVideoStats(stats: HMSLocalVideoStats, track: HMSTrack, peer: HMSPeerModel) = println("[$name] stats:${peer.name}:$stats")
                override fun onRemoteVideoStats(stats: HMSRemoteVideoStats, track: HMSTrack, peer: HMSPeerModel) = println("[$name] stats:${peer.name}:$stats")
                override fun onRtcStatsReport(report: HMSRTCStatsReport) = println("[$name] stats:$report")
            })
            // If the host's join failed, the scenario ends here and use closes the servers.
            if (listener.failure != null) return

            // joinOther assigns this before any command reads it.
            lateinit var client: Client
            fun joinOther() {
                // Counting the earlier TRACK_ADDED lines lets a rejoin wait for two new ones, for
                // example from 2 to 4 after a removal.
                val seen = listener.events.count { it == "track:TRACK_ADDED:$other" }
                client = servers.join(room, other, "guest", tracks = true, print = other)
                // A failed join also ends the wait, which the "end" command relies on when the
                // room is locked.
                waitUntil("$other's join") { listener.events.count { it == "track:TRACK_ADDED:$other" } == seen + 2 || client.listener.failure != null }
            }
            // Throws NoSuchElementException if the guest is not among the host's peers.
            fun otherPeer() = sdk.getPeers().first { it.name == other }
            fun role(name: String) = sdk.getRoles().first { it.name == name }
            fun after(what: String, action: () -> Unit, done: () -> Boolean) {
                println("> $what")
                action()
                // A host failure ends the wait so the scenario moves on instead of timing out.
                waitUntil(what) { done() || listener.failure != null }
                // The pause lets trailing callbacks print before the next command starts.
                Thread.sleep(300)
            }
            joinOther()
            if (commands.isEmpty()) {
                // A lossy network for the first and the last third of the stay, a clean one between.
                val loss = System.getProperty("loss") ?: "0.5"
                // The phases run loss, clean, loss; null clears the property.
                listOf(loss, null, loss).forEach {
                    if (it == null) System.clearProperty("webrtc.stub.packetLoss") else System.setProperty("webrtc.stub.packetLoss", it)
                    Thread.sleep(seconds * 1000 / 3)
                }
                // The last phase leaves loss set, so it is cleared before leaving.
                System.clearProperty("webrtc.stub.packetLoss")
            }
            // The label lets "end" skip the remaining commands while still reaching the leaves
            // below.
            run commands@{
                commands.forEach { command ->
                    when (command) {
                        "message" -> after("broadcast message", { sdk.sendBroadcastMessage("hello from $name", "chat", listener) }) { client.listener.has("message:") }
                        "role" -> {
                            after("ask $other to take the role host", { sdk.changePeerRole(otherPeer(), role("host"), false, listener) }) { client.listener.roleChanges.isNotEmpty() }
                            // Takes the first recorded request, whose token the answer must carry.
                            val request = client.listener.roleChanges.removeAt(0)
                            after("$other accepts", {
                                // The guest answers with a PeerRequest built from the request's
                                // requestedBy, suggested role name and token; the step completes
                                // when the host sees ROLE_CHANGED.
                                client.sdk.sendRequest(PeerRequest(request.requestedBy, role = request.suggestedRole.name, token = request.token), client.listener)
                            }) { listener.has("peer:ROLE_CHANGED:$other") }
                        }
                        "mute" -> {
                            // The !! throws if the guest has no audio track. The guest records the
                            // mute as the line "message:mute".
                            after("mute $other's audio", { sdk.changeRemoteTrackState(otherPeer().audioTrack!!, true, listener) }) { client.listener.has("message:mute") }
                            val roleName = otherPeer().roleChangeRequest!!.name
                            after("mute the video of the role $roleName", {
                                sdk.changeTrackStateForRoles(true, HMSTrackType.VIDEO, null, listOf(role(roleName)), listener)
                            }) { client.listener.events.count { it == "message:mute" } == 2 }
                        }
                        "remove" -> {
                            // Done only when the host has seen the guest leave and the removed SDK
                            // has no room.
                            after("remove $other", { sdk.removePeer(otherPeer(), "removed by $name", listener) }) { listener.has("peer:PEER_LEFT:$other") && client.sdk.getRoom() == null }
                            println("> $other joins again")
                            // This rebuilds the guest client with a new SDK, replacing the one
                            // that was removed.
                            joinOther()
                        }
                        "hls" -> {
                            after("start HLS", { sdk.startHLSStreaming(SignalEvent(listOf(HLSMeetingURLVariant("http://127.0.0.1/$room"))), listener) }) { client.listener.has("room:HLS_STATE_UPDATED") }
                            after("stop HLS", { sdk.stopHLSStreaming(null, listener) }) { client.listener.events.count { it.startsWith("room:HLS_STATE_UPDATED") } == 2 }
                        }
                        "rtmp" -> {
                            after("start RTMP and recording", { sdk.startRtmpOrRecording(PeerMessage("http://127.0.0.1/$room", listOf("rtmp://127.0.0.1/live"), true), listener) }) { client.listener.has("room:RECORDING_STATE_UPDATED") }
                            after("stop RTMP and recording", { sdk.stopRtmpAndRecording(listener) }) { client.listener.events.count { it.startsWith("room:RECORDING_STATE_UPDATED") } == 2 }
                        }
                        "end" -> {
                            // Locks the room while ending it; done when the guest has an error
                            // line and the host has no room.
                            after("end and lock the room", { sdk.endRoom("the example ends", true, listener) }) { client.listener.has("error:") && sdk.getRoom() == null }
                            println("> $other tries to join the locked room")
                            // The join into the locked room ends its wait through the client's
                            // failure.
                            joinOther()
                            return@commands
                        }
                        else -> println("> unknown command $command")
                    }
                }
            }
            sdk.leave(listener)
            waitUntil("the leave") { listener.has("success") || listener.has("failure") }
            // Only without commands is the guest still in the room to see the host leave.
            if (commands.isEmpty()) waitUntil("$name gone at $other") { client.listener.has("peer:PEER_LEFT:$name") }
            client.sdk.leave(client.listener)
            waitUntil("$other's leave") { client.listener.has("success") || client.listener.has("failure") }
            // get(...).asString throws if an event lacks peer_id, name or event.
            println("events over the socket: " + servers.socketEvents.map { "${it.get("peer_id").asString}:${it.get("name").asString}" })
            println("events at the events endpoint: " + servers.events.map { "${it.get("peer_id").asString}:${it.get("event").asString}" })
        }
    }
}

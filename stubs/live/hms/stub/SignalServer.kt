// Stand-in for the video service's JSON-RPC WebSocket signalling server: rooms, peers, their tracks and the room's recording and streaming, kept in memory.
package live.hms.stub

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.java_websocket.WebSocket
import org.java_websocket.drafts.Draft
import org.java_websocket.exceptions.InvalidDataException
import org.java_websocket.exceptions.WebsocketNotConnectedException
import org.java_websocket.framing.CloseFrame
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.handshake.ServerHandshakeBuilder
import org.java_websocket.server.WebSocketServer

/**
 * The socket is opened at `ws://127.0.0.1:<port>/ws?token=<token>&peer_id=<id>` (the peer id
 * defaults to the token's user_id); a token that does not verify is refused at the handshake.
 * Calls are JSON-RPC 2.0 requests `{"id", "method", "params", "jsonrpc"}` answered with
 * `{"id", "result"}` or `{"id", "error": {"code", "message"}}`; the server's own messages are
 * notifications `{"method", "params", "jsonrpc"}` in the shapes the SDK's EventMessage reads.
 */
internal class SignalServer(
    private val tokens: StubTokens,
    private val knownRoles: JsonObject,
) : WebSocketServer(InetSocketAddress("127.0.0.1", 0)) {

    /** Analytics events that peers sent over their sockets, each with the sender's `peer_id`. */
    val analytics = CopyOnWriteArrayList<JsonObject>()

    private val started = CountDownLatch(1)
    private val rooms = HashMap<String, Room>()
    private val peers = HashMap<WebSocket, Peer>()
    private val outbox = ArrayList<() -> Unit>()

    private class RpcError(val code: Int, override val message: String) : Exception(message)

    private class RoleRequest(val target: String, val role: String, val by: String)

    private class Room(val id: String) {
        val peers = LinkedHashMap<String, Peer>()
        val sessionId = UUID.randomUUID().toString()
        val startedAt = System.currentTimeMillis()
        val roleRequests = HashMap<String, RoleRequest>()
        var locked = false
        var rtmpStartedAt: Long? = null
        var rtmpStoppedAt: Long? = null
        var recordingStartedAt: Long? = null
        var hlsVariants: JsonArray? = null
        var hlsRecording: JsonElement? = null
    }

    private class Peer(val id: String, val userId: String, var role: String, val room: Room, val conn: WebSocket, port: Int) {
        var name = ""
        var data = ""
        var joined = false
        val tracks = LinkedHashMap<String, JsonObject>()
        var published: List<SdpSection> = emptyList()
        val publish = SfuEndpoint(port)
        val subscribe = SfuEndpoint(port)
        val sub = ArrayList<SubscribeSection>()
        var nextMid = 1
        var subOffered = false
        var awaitingAnswer = false
        var offeredSections = 0
        val pendingOffers = ArrayDeque<Pair<JsonObject, Int>>()
    }

    init {
        isDaemon = true
        isReuseAddr = true
    }

    /** Starts listening and returns once the port is bound. */
    fun startAndWait(): SignalServer {
        start()
        check(started.await(10, TimeUnit.SECONDS)) { "signalling server did not start" }
        return this
    }

    override fun onStart() = started.countDown()

    override fun onWebsocketHandshakeReceivedAsServer(conn: WebSocket, draft: Draft, request: ClientHandshake): ServerHandshakeBuilder {
        if (claims(request) == null) throw InvalidDataException(CloseFrame.POLICY_VALIDATION, "Token Not Authorized")
        return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request)
    }

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) = locked {
        val claims = claims(handshake) ?: return@locked conn.close(CloseFrame.POLICY_VALIDATION, "Token Not Authorized")
        val query = query(handshake.resourceDescriptor)
        val room = rooms.getOrPut(claims.roomId) { Room(claims.roomId) }
        val peer = Peer(query["peer_id"] ?: claims.userId, claims.userId, claims.role, room, conn, port)
        room.peers[peer.id]?.let { old ->
            removePeer(old)
            old.conn.close(CloseFrame.NORMAL, "Replaced by a new connection")
        }
        peers[conn] = peer
        notify(peer, "on-policy-change", policy(peer.role))
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) = locked {
        val peer = peers.remove(conn) ?: return@locked
        if (peer.room.peers[peer.id] === peer) removePeer(peer)
    }

    override fun onError(conn: WebSocket?, ex: Exception) {
        System.err.println("stand-in signalling server: ${ex.message}")
    }

    override fun onMessage(conn: WebSocket, text: String) = locked {
        val peer = peers[conn] ?: return@locked
        val json = try {
            JsonParser.parseString(text).asJsonObject
        } catch (e: RuntimeException) {
            // Text that is not a single JSON object, a batch array included, is dropped with no
            // reply; JSON-RPC 2.0 answers unparseable JSON with a -32700 error and runs each call
            // of a batch.
            return@locked
        }
        val id = json.get("id")?.takeIf { it.isJsonPrimitive }?.asString
        // A request without a string method gets no reply, and the jsonrpc member is never
        // checked; JSON-RPC 2.0 answers an invalid request with a -32600 error.
        val method = json.get("method")?.takeIf { it.isJsonPrimitive }?.asString ?: return@locked
        val params = json.get("params")?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
        val reply = JsonObject()
        try {
            val result = handle(peer, method, params, id != null)
            reply.add("result", result)
        } catch (e: RpcError) {
            outbox.clear()
            reply.add("error", JsonObject().apply { addProperty("code", e.code); addProperty("message", e.message) })
        } catch (e: RuntimeException) {
            outbox.clear()
            reply.add("error", JsonObject().apply { addProperty("code", 400); addProperty("message", "Bad request: ${e.message}") })
        }
        if (id != null) {
            // The id goes back as a string even when the request sent a number, so 7 comes back as
            // "7"; JSON-RPC 2.0 returns the request's id value unchanged.
            reply.addProperty("id", id)
            reply.addProperty("jsonrpc", "2.0")
            send(peer.conn, reply.toString())
        } else if (reply.has("error")) {
            notify(peer, "on-error", reply.getAsJsonObject("error"))
        }
    }

    /** Runs a handler under the server's lock, then the notifications it queued, in order. */
    private fun locked(block: () -> Unit) = synchronized(this) {
        try {
            block()
        } finally {
            val queued = outbox.toList()
            outbox.clear()
            queued.forEach { it() }
        }
    }

    private fun later(action: () -> Unit) {
        outbox += action
    }

    // ------------------------------------------------------------------ methods

    private fun handle(peer: Peer, method: String, params: JsonObject, isCall: Boolean): JsonElement {
        if (method !in METHODS) return if (isCall) throw RpcError(-32601, "Method not found: $method") else JsonObject()
        if (method != "join" && method != "analytics" && method != "leave" && !peer.joined) throw RpcError(400, "Peer has not joined")
        val room = peer.room
        return when (method) {
            "join" -> join(peer, params)
            "offer" -> publishOffer(peer, params)
            "answer" -> subscribeAnswer(peer, params)
            "trickle" -> {
                val target = params.get("target")?.asInt ?: throw RpcError(400, "Missing target")
                val candidate = params.getAsJsonObject("candidate")?.get("candidate")?.asString
                if (candidate.isNullOrEmpty() || target !in 0..1) throw RpcError(400, "Invalid candidate")
                JsonObject()
            }
            "track-update" -> {
                updateTracks(peer, params.getAsJsonObject("tracks") ?: JsonObject(), null)
                JsonObject()
            }
            "leave" -> {
                removePeer(peer)
                JsonObject()
            }
            "analytics" -> {
                analytics += params.deepCopy().apply { addProperty("peer_id", peer.id) }
                JsonObject()
            }
            "broadcast" -> broadcast(peer, params)
            "peer-update" -> {
                params.get("name")?.takeIf { !it.isJsonNull }?.let { peer.name = it.asString }
                params.get("data")?.takeIf { !it.isJsonNull }?.let { peer.data = it.asString }
                later { others(peer).forEach { notify(it, "on-peer-update", peerJson(peer)) } }
                JsonObject()
            }
            "role-change-request" -> {
                val force = params.get("force")?.asBoolean ?: false
                require(peer, "changeRole")
                if (force) require(peer, "changeRoleForce")
                val target = target(room, params)
                val role = params.get("role")?.asString ?: throw RpcError(400, "Missing role")
                if (!knownRoles.has(role)) throw RpcError(400, "Unknown role $role")
                if (force) {
                    applyRole(target, role)
                } else {
                    val token = UUID.randomUUID().toString()
                    room.roleRequests[token] = RoleRequest(target.id, role, peer.id)
                    later {
                        notify(target, "on-role-change-request", JsonObject().apply {
                            addProperty("requested_by", peer.id)
                            addProperty("role", role)
                            addProperty("token", token)
                        })
                    }
                }
                JsonObject()
            }
            "role-change" -> {
                val token = params.get("token")?.asString
                val role = params.get("role")?.asString ?: throw RpcError(400, "Missing role")
                val key = token?.takeIf { it in room.roleRequests }
                    ?: room.roleRequests.entries.firstOrNull { it.value.target == peer.id && it.value.role == role }?.key
                    ?: throw RpcError(404, "No role change request for this peer")
                val request = room.roleRequests.getValue(key)
                if (request.target != peer.id) throw RpcError(403, "The request is for another peer")
                if (request.role != role) throw RpcError(400, "The request is for role ${request.role}")
                room.roleRequests.remove(key)
                applyRole(peer, role)
                JsonObject()
            }
            "track-update-request" -> {
                val mute = params.get("mute")?.asBoolean ?: throw RpcError(400, "Missing mute")
                require(peer, if (mute) "mute" else "unmute")
                val target = target(room, params)
                val trackId = params.get("track_id")?.asString
                val track = target.tracks[trackId] ?: throw RpcError(404, "Track $trackId not found")
                later {
                    notify(target, "on-track-update-request", JsonObject().apply {
                        addProperty("requested_by", peer.id)
                        addProperty("track_id", trackId)
                        add("stream_id", track.get("stream_id"))
                        addProperty("mute", mute)
                    })
                }
                JsonObject()
            }
            "change-track-mute-state-request" -> {
                val mute = params.get("value")?.asBoolean ?: throw RpcError(400, "Missing value")
                require(peer, if (mute) "mute" else "unmute")
                val roles = params.get("roles")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString }.orEmpty()
                val type = params.get("type")?.takeIf { !it.isJsonNull }?.asString
                val source = params.get("source")?.takeIf { !it.isJsonNull }?.asString?.takeIf { it.isNotEmpty() }
                val recipients = others(peer).filter { other ->
                    (roles.isEmpty() || other.role in roles) && other.tracks.values.any { t ->
                        (type == null || t.get("type")?.asString == type) && (source == null || t.get("source")?.asString == source)
                    }
                }
                later {
                    recipients.forEach {
                        notify(it, "on-change-track-mute-state-request", params.deepCopy().apply { addProperty("requested_by", peer.id) })
                    }
                }
                JsonObject()
            }
            "peer-leave-request" -> {
                require(peer, "removeOthers")
                val target = target(room, params)
                val reason = params.get("reason")?.asString ?: ""
                later { notify(target, "on-peer-leave-request", removal(peer, reason, false)) }
                removePeer(target)
                later { target.conn.close(CloseFrame.NORMAL, reason) }
                JsonObject()
            }
            "end-room" -> {
                require(peer, "endRoom")
                val reason = params.get("reason")?.asString ?: ""
                room.locked = params.get("lock")?.asBoolean ?: false
                room.rtmpStartedAt = null
                room.recordingStartedAt = null
                room.hlsVariants = null
                others(peer).forEach { other ->
                    later { notify(other, "on-peer-leave-request", removal(peer, reason, true)) }
                    removePeer(other)
                    later { other.conn.close(CloseFrame.NORMAL, reason) }
                }
                JsonObject()
            }
            "rtmp-start" -> {
                val urls = params.get("rtmp_urls")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString }.orEmpty()
                val record = params.get("record")?.asBoolean ?: false
                if (urls.isEmpty() && !record) throw RpcError(400, "Neither RTMP URLs nor recording asked for")
                if (urls.isNotEmpty()) require(peer, "streaming")
                if (record) require(peer, "recording")
                if (urls.isNotEmpty() && room.rtmpStartedAt != null) throw RpcError(409, "RTMP is already running")
                if (record && room.recordingStartedAt != null) throw RpcError(409, "Recording is already running")
                val now = System.currentTimeMillis()
                if (urls.isNotEmpty()) room.rtmpStartedAt = now
                if (record) room.recordingStartedAt = now
                later {
                    room.peers.values.forEach {
                        if (urls.isNotEmpty()) notify(it, "on-rtmp-start", JsonObject().apply { addProperty("started_at", now) })
                        if (record) notify(it, "on-record-start", JsonObject().apply {
                            addProperty("type", "browser"); addProperty("started_at", now)
                        })
                    }
                }
                JsonObject()
            }
            "rtmp-stop" -> {
                val rtmp = room.rtmpStartedAt != null
                val record = room.recordingStartedAt != null
                if (!rtmp && !record) throw RpcError(400, "Neither RTMP nor recording is running")
                if (rtmp) require(peer, "streaming")
                if (record) require(peer, "recording")
                val now = System.currentTimeMillis()
                room.rtmpStartedAt = null
                room.recordingStartedAt = null
                if (rtmp) room.rtmpStoppedAt = now
                later {
                    room.peers.values.forEach {
                        if (rtmp) notify(it, "on-rtmp-stop", JsonObject().apply { addProperty("stopped_at", now) })
                        if (record) notify(it, "on-record-stop", JsonObject().apply {
                            addProperty("type", "browser"); addProperty("stopped_at", now)
                        })
                    }
                }
                JsonObject()
            }
            "hls-start" -> {
                require(peer, "streaming")
                if (room.hlsVariants != null) throw RpcError(409, "HLS is already running")
                val now = System.currentTimeMillis()
                val asked = params.get("variants")?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
                val variants = JsonArray()
                (if (asked.size() == 0) listOf(JsonObject()) else asked.map { it.asJsonObject }).forEach { v ->
                    variants.add(JsonObject().apply {
                        add("meeting_url", v.get("meeting_url"))
                        add("metadata", v.get("metadata"))
                        addProperty("started_at", now)
                    })
                }
                room.hlsVariants = variants
                room.hlsRecording = params.get("hls_recording")?.takeIf { !it.isJsonNull }
                later {
                    room.peers.values.forEach {
                        notify(it, "on-hls-start", JsonObject().apply { add("variants", variants); add("hls_recording", room.hlsRecording) })
                    }
                }
                JsonObject()
            }
            "hls-stop" -> {
                require(peer, "streaming")
                val variants = room.hlsVariants ?: throw RpcError(400, "HLS is not running")
                room.hlsVariants = null
                room.hlsRecording = null
                later { room.peers.values.forEach { notify(it, "on-hls-stop", JsonObject().apply { add("variants", variants) }) } }
                JsonObject()
            }
            else -> JsonObject()
        }
    }

    private companion object {
        val METHODS = setOf(
            "join", "offer", "answer", "trickle", "track-update", "leave", "analytics", "broadcast", "peer-update",
            "role-change-request", "role-change", "track-update-request", "change-track-mute-state-request",
            "peer-leave-request", "end-room", "rtmp-start", "rtmp-stop", "hls-start", "hls-stop",
        )
    }

    private fun join(peer: Peer, params: JsonObject): JsonElement {
        if (peer.joined) throw RpcError(400, "Peer has already joined")
        val room = peer.room
        if (room.locked) throw RpcError(403, "Room is locked")
        val offer = params.getAsJsonObject("offer") ?: throw RpcError(400, "Missing offer")
        if (offer.get("type")?.asString != "offer") throw RpcError(400, "Expected an offer")
        val sections = SdpSection.parse(offer.get("sdp")?.asString ?: "") ?: throw RpcError(400, "Invalid offer")
        peer.name = params.get("name")?.asString ?: ""
        peer.data = params.get("data")?.takeIf { !it.isJsonNull }?.asString ?: ""
        peer.published = sections
        peer.joined = true
        room.peers[peer.id] = peer
        later {
            notify(peer, "peer-list", peerList(room, peer))
            others(peer).forEach { notify(it, "on-peer-join", peerJoin(peer)) }
            room.peers.values.forEach { renegotiate(it) }
        }
        return description("answer", peer.publish.answer(sections))
    }

    /** A renegotiation of the publish connection: the new offer and the tracks it still carries. */
    private fun publishOffer(peer: Peer, params: JsonObject): JsonElement {
        val desc = params.getAsJsonObject("desc") ?: throw RpcError(400, "Missing desc")
        if (desc.get("type")?.asString != "offer") throw RpcError(400, "Expected an offer")
        val sections = SdpSection.parse(desc.get("sdp")?.asString ?: "") ?: throw RpcError(400, "Invalid offer")
        peer.published = sections
        val sending = sections.filter { it.sends }.mapNotNull { it.trackId }.toSet()
        updateTracks(peer, params.getAsJsonObject("tracks") ?: JsonObject(), sending)
        later { others(peer).forEach { renegotiate(it) } }
        return description("answer", peer.publish.answer(sections))
    }

    private fun subscribeAnswer(peer: Peer, params: JsonObject): JsonElement {
        val desc = params.getAsJsonObject("desc") ?: throw RpcError(400, "Missing desc")
        if (!peer.awaitingAnswer) throw RpcError(400, "No offer is waiting for an answer")
        if (desc.get("type")?.asString != "answer") throw RpcError(400, "Expected an answer")
        val sections = SdpSection.parse(desc.get("sdp")?.asString ?: "") ?: throw RpcError(400, "Invalid answer")
        if (sections.size != peer.offeredSections) throw RpcError(400, "The answer's m-lines do not match the offer")
        peer.awaitingAnswer = false
        peer.pendingOffers.removeFirstOrNull()?.let { later { offer(peer, it) } }
        return JsonObject()
    }

    /**
     * Merges track metadata; with [sending] (a renegotiation), known tracks that are neither listed
     * nor sent any more are dropped.
     */
    private fun updateTracks(peer: Peer, tracks: JsonObject, sending: Set<String>?) {
        val added = JsonObject()
        val updated = JsonObject()
        for ((id, value) in tracks.entrySet()) {
            if (!value.isJsonObject) continue
            val track = value.asJsonObject
            val old = peer.tracks.put(id, track)
            if (old == null) added.add(id, track) else if (old != track) updated.add(id, track)
        }
        if (sending != null) peer.tracks.keys.retainAll { it in sending || tracks.has(it) }
        if (!peer.joined) return
        later {
            others(peer).forEach {
                if (added.size() > 0) notify(it, "on-track-add", trackMetadata(peer, added))
                if (updated.size() > 0) notify(it, "on-track-update", trackMetadata(peer, updated))
            }
        }
    }

    private fun broadcast(peer: Peer, params: JsonObject): JsonElement {
        val info = params.getAsJsonObject("info") ?: throw RpcError(400, "Missing info")
        val to = params.get("peer_id")?.takeIf { !it.isJsonNull }?.asString
        val roles = params.get("roles")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString }.orEmpty()
        val recipients = when {
            to != null -> listOf(peer.room.peers[to] ?: throw RpcError(404, "Peer $to not found"))
            roles.isNotEmpty() -> others(peer).filter { it.role in roles }
            else -> others(peer)
        }
        val now = System.currentTimeMillis()
        val message = JsonObject().apply {
            add("peer", JsonObject().apply { addProperty("peer_id", peer.id); add("info", info(peer)) })
            addProperty("private", to != null)
            add("roles", JsonArray().apply { roles.forEach { add(it) } })
            addProperty("timestamp", now)
            add("info", info)
        }
        later { recipients.forEach { notify(it, "on-broadcast", message) } }
        return JsonObject().apply { addProperty("timestamp", now) }
    }

    private fun applyRole(target: Peer, role: String) {
        target.role = role
        target.room.roleRequests.values.removeIf { it.target == target.id }
        later {
            notify(target, "on-policy-change", policy(role))
            target.room.peers.values.forEach { notify(it, "on-peer-update", peerJson(target)) }
            target.room.peers.values.forEach { renegotiate(it) }
        }
    }

    private fun removePeer(peer: Peer) {
        val room = peer.room
        if (room.peers[peer.id] !== peer) return
        room.peers.remove(peer.id)
        peer.joined = false
        room.roleRequests.values.removeIf { it.target == peer.id || it.by == peer.id }
        if (room.peers.isEmpty() && !room.locked) rooms.remove(room.id)
        later {
            room.peers.values.forEach { notify(it, "on-peer-leave", peerJoin(peer)) }
            room.peers.values.forEach { renegotiate(it) }
        }
    }

    /** Brings a subscriber's connection to the tracks its role lets it see, one offer at a time. */
    private fun renegotiate(peer: Peer) {
        if (!peer.joined) return
        val subscribeTo = roleParams(peer.role, "subscribeParams")?.get("subscribeToRoles")
            ?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString }
        val desired = LinkedHashMap<String, Pair<Peer, SdpSection>>()
        for (other in others(peer)) {
            if (subscribeTo != null && other.role !in subscribeTo) continue
            for (s in other.published) if (!s.isApplication && s.sends && s.trackId != null) desired[s.trackId] = other to s
        }
        var changed = !peer.subOffered
        for (section in peer.sub) {
            if (section.active && section.trackId !in desired) {
                section.active = false
                changed = true
            }
        }
        for ((trackId, value) in desired) {
            val (owner, source) = value
            if (peer.sub.any { it.active && it.trackId == trackId }) continue
            val section = peer.sub.firstOrNull { !it.active && it.kind == source.kind }
                ?: SubscribeSection((peer.nextMid++).toString(), source.kind).also { peer.sub += it }
            section.active = true
            section.trackId = trackId
            section.streamId = owner.tracks[trackId]?.get("stream_id")?.asString ?: source.streamId ?: owner.id
            section.ssrc = if (source.ssrc != 0L) source.ssrc else (trackId.hashCode().toLong() and 0xFFFFFFFL) + 1
            section.source = source
            changed = true
        }
        if (!changed) return
        peer.subOffered = true
        // Each change is offered in turn, so a track that comes and goes while an answer is awaited is still added, then removed.
        val offer = description("offer", peer.subscribe.offer("0", peer.sub)) to peer.sub.size + 1
        if (peer.awaitingAnswer) peer.pendingOffers += offer else offer(peer, offer)
    }

    private fun offer(peer: Peer, offer: Pair<JsonObject, Int>) {
        peer.awaitingAnswer = true
        peer.offeredSections = offer.second
        notify(peer, "offer", offer.first)
    }

    // ------------------------------------------------------------------ shapes

    private fun others(peer: Peer) = peer.room.peers.values.filter { it !== peer }

    private fun target(room: Room, params: JsonObject): Peer {
        val id = params.get("requested_for")?.takeIf { !it.isJsonNull }?.asString ?: throw RpcError(400, "Missing requested_for")
        return room.peers[id] ?: throw RpcError(404, "Peer $id not found")
    }

    private fun roleParams(role: String, key: String): JsonObject? =
        knownRoles.get(role)?.takeIf { it.isJsonObject }?.asJsonObject?.get(key)?.takeIf { it.isJsonObject }?.asJsonObject

    private fun require(peer: Peer, permission: String) {
        if (roleParams(peer.role, "permissions")?.get(permission)?.asBoolean != true) {
            throw RpcError(403, "Role ${peer.role} may not $permission")
        }
    }

    fun policy(role: String) = JsonObject().apply {
        addProperty("name", role)
        add("known_roles", knownRoles.deepCopy())
    }

    private fun description(type: String, sdp: String) = JsonObject().apply {
        addProperty("type", type)
        addProperty("sdp", sdp)
    }

    private fun info(peer: Peer) = JsonObject().apply {
        addProperty("name", peer.name)
        addProperty("data", peer.data)
        addProperty("user_id", peer.userId)
    }

    private fun peerJoin(peer: Peer) = JsonObject().apply {
        addProperty("peer_id", peer.id)
        addProperty("role", peer.role)
        add("info", info(peer))
    }

    private fun peerJson(peer: Peer) = peerJoin(peer).apply {
        add("tracks", JsonObject().apply { peer.tracks.forEach { (id, t) -> add(id, t) } })
    }

    private fun trackMetadata(peer: Peer, tracks: JsonObject) = JsonObject().apply {
        add("tracks", tracks)
        add("peer", JsonObject().apply { addProperty("peer_id", peer.id); add("info", info(peer)) })
    }

    private fun removal(by: Peer, reason: String, roomEnd: Boolean) = JsonObject().apply {
        addProperty("requested_by", by.id)
        addProperty("reason", reason)
        addProperty("timeout", 0)
        addProperty("room_end", roomEnd)
    }

    private fun peerList(room: Room, to: Peer) = JsonObject().apply {
        addProperty("timestamp", System.currentTimeMillis() / 1000)
        addProperty("peer_count", room.peers.size)
        add("peers", JsonObject().apply { others(to).forEach { add(it.id, peerJson(it)) } })
        add("room", JsonObject().apply {
            addProperty("room_id", room.id)
            addProperty("session_id", room.sessionId)
            addProperty("name", room.id)
            addProperty("started_at", room.startedAt)
            add("recording", JsonObject().apply {
                add("sfu", JsonObject().apply { addProperty("enabled", false) })
                add("browser", JsonObject().apply {
                    addProperty("enabled", room.recordingStartedAt != null); addProperty("started_at", room.recordingStartedAt)
                })
                add("hls", JsonObject().apply {
                    addProperty("enabled", room.hlsRecording != null); add("config", room.hlsRecording)
                })
            })
            add("streaming", JsonObject().apply {
                add("rtmp", JsonObject().apply {
                    addProperty("enabled", room.rtmpStartedAt != null)
                    addProperty("started_at", room.rtmpStartedAt)
                    addProperty("stopped_at", room.rtmpStoppedAt)
                })
                add("hls", JsonObject().apply {
                    addProperty("enabled", room.hlsVariants != null)
                    add("variants", room.hlsVariants ?: JsonArray())
                })
            })
            addProperty("peer_count", room.peers.size)
        })
    }

    private fun notify(peer: Peer, method: String, params: JsonObject) {
        val message = JsonObject().apply {
            addProperty("method", method)
            add("params", params)
            addProperty("jsonrpc", "2.0")
        }
        send(peer.conn, message.toString())
    }

    private fun send(conn: WebSocket, text: String) {
        try {
            if (conn.isOpen) conn.send(text)
        } catch (e: WebsocketNotConnectedException) {
            // the peer has gone; its close handler removes it
        }
    }

    private fun claims(handshake: ClientHandshake): StubTokens.Claims? =
        query(handshake.resourceDescriptor)["token"]?.let { tokens.verify(it) }

    private fun query(resource: String): Map<String, String> =
        (URI.create("http://127.0.0.1$resource").rawQuery ?: "").split("&").filter { "=" in it }.associate {
            val (k, v) = it.split("=", limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
}

// Stand-in for the video service's servers on 127.0.0.1: the init endpoint, the signalling WebSocket and the analytics events endpoint.
package live.hms.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * Tokens: `StubServers.token(roomId, userId, role)` mints an HS256 JWT whose payload is
 * `{"room_id", "user_id", "role", "iat"}`, signed with this instance's secret (see [StubTokens]);
 * the init endpoint and the socket refuse any token these servers did not sign.
 *
 * Ports are ephemeral on 127.0.0.1; the URLs are [initUrl], [signalUrl] and [eventsUrl].
 *
 * - Init: `GET /init?user_agent=...[&region=...]` with `Authorization: Bearer <token>` answers 200
 *   `{"endpoint": <signalUrl>, "log_level", "policy": <the JSON text {"name": role, "known_roles": {...}}>,
 *   "rtcConfiguration": {"ice_servers": []}, "config": {"enabledFlags": [...]}}`; 401 for a bad
 *   token, 400 for a role the room does not know.
 * - Signalling: see [SignalServer]; each socket first gets `on-policy-change` with the same policy.
 * - Events: `POST /events?user_agent=...` with a bearer token and a JSON body; 200, and the body is
 *   kept in [events] (401 without a bearer token, 400 for a body that is not JSON).
 */
class StubServers(
    /** The room's roles by name, in the shape the SDK's role model reads. */
    val roles: JsonObject = defaultRoles(),
    /** The feature flags the init endpoint reports. */
    val enabledFlags: List<String> = listOf("subscribeDegradation"),
) : Closeable {
    private val tokens = StubTokens(ByteArray(32).also { SecureRandom().nextBytes(it) })
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val signal = SignalServer(tokens, roles)
    private val executor = Executors.newCachedThreadPool { r -> Thread(r, "stand-in-http").apply { isDaemon = true } }

    /** The analytics events the events endpoint received, as sent. */
    val events = CopyOnWriteArrayList<JsonObject>()

    /** The analytics events peers sent over the signalling socket, each with its `peer_id`. */
    val socketEvents: List<JsonObject> get() = signal.analytics

    val initUrl get() = "http://127.0.0.1:${http.address.port}/init"
    val eventsUrl get() = "http://127.0.0.1:${http.address.port}/events"
    val signalUrl get() = "ws://127.0.0.1:${signal.port}/ws"

    fun start(): StubServers {
        http.executor = executor
        http.createContext("/init") { exchange -> try { init(exchange) } finally { exchange.close() } }
        http.createContext("/events") { exchange -> try { event(exchange) } finally { exchange.close() } }
        http.start()
        signal.startAndWait()
        return this
    }

    fun token(roomId: String, userId: String, role: String): String = tokens.mint(roomId, userId, role)

    override fun close() {
        signal.stop(1000)
        http.stop(0)
        executor.shutdownNow()
    }

    private fun init(exchange: HttpExchange) {
        if (exchange.requestMethod != "GET") return exchange.reply(405, error(405, "Method not allowed"))
        val claims = bearer(exchange)?.let { tokens.verify(it) }
            ?: return exchange.reply(401, error(401, "Token Not Authorized"))
        if (!roles.has(claims.role)) return exchange.reply(400, error(400, "Role ${claims.role} is not in the room's roles"))
        exchange.reply(200, JsonObject().apply {
            addProperty("endpoint", signalUrl)
            addProperty("log_level", "INFO")
            addProperty("policy", signal.policy(claims.role).toString())
            add("rtcConfiguration", JsonObject().apply { add("ice_servers", JsonArray()) })
            add("config", JsonObject().apply {
                add("enabledFlags", JsonArray().apply { enabledFlags.forEach { add(it) } })
            })
        })
    }

    private fun event(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST") return exchange.reply(405, error(405, "Method not allowed"))
        if (bearer(exchange).isNullOrEmpty()) return exchange.reply(401, error(401, "Missing bearer token"))
        val body = try {
            JsonParser.parseString(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).asJsonObject
        } catch (e: RuntimeException) {
            return exchange.reply(400, error(400, "Body is not a JSON object"))
        }
        events += body
        exchange.reply(200, JsonObject().apply { addProperty("received", events.size) })
    }

    private fun bearer(exchange: HttpExchange): String? =
        exchange.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")

    private fun error(code: Int, message: String) = JsonObject().apply {
        addProperty("code", code)
        addProperty("message", message)
    }

    private fun HttpExchange.reply(code: Int, body: JsonObject) {
        val bytes = body.toString().toByteArray()
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(code, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    companion object {
        /**
         * Three roles: `host` publishes audio, video and screen and may do everything; `guest`
         * publishes audio and video; `viewer` publishes nothing. All subscribe to host and guest,
         * with subscribe degradation at 25% loss.
         */
        fun defaultRoles(): JsonObject = JsonObject().apply {
            add("host", role("host", listOf("audio", "video", "screen"), 2, all = true))
            add("guest", role("guest", listOf("audio", "video"), 1, all = false))
            add("viewer", role("viewer", emptyList(), 0, all = false))
        }

        private fun role(name: String, allowed: List<String>, priority: Int, all: Boolean) = JsonObject().apply {
            addProperty("name", name)
            add("publishParams", JsonObject().apply {
                add("allowed", JsonArray().apply { allowed.forEach { add(it) } })
                add("audio", JsonObject().apply { addProperty("bitRate", 32); addProperty("codec", "opus") })
                add("video", video(300, 30, 640, 480))
                add("screen", video(600, 10, 1280, 720))
            })
            add("subscribeParams", JsonObject().apply {
                add("subscribeToRoles", JsonArray().apply { add("host"); add("guest") })
                addProperty("maxSubsBitRate", 3200)
                add("subscribeDegradation", JsonObject().apply {
                    addProperty("packetLossThreshold", 25)
                    addProperty("degradeGracePeriodSeconds", 1)
                    addProperty("recoverGracePeriodSeconds", 4)
                })
            })
            add("permissions", JsonObject().apply {
                listOf("endRoom", "removeOthers", "unmute", "mute", "changeRole", "changeRoleForce", "recording", "streaming")
                    .forEach { addProperty(it, all) }
            })
            addProperty("priority", priority)
        }

        private fun video(bitRate: Int, frameRate: Int, width: Int, height: Int) = JsonObject().apply {
            addProperty("bitRate", bitRate)
            addProperty("codec", "vp8")
            addProperty("frameRate", frameRate)
            addProperty("width", width)
            addProperty("height", height)
        }
    }
}

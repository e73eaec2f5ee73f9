/*
 * Sends JSON-RPC requests to the signalling server over an OkHttp WebSocket and delivers the
 * server's replies and notifications to the observer. Requests that need a reply go through
 * call(), which registers a deferred in callbacks under a fresh id and suspends until onMessage
 * finds the reply with that id. Other messages go through sendMessage() and nothing waits for
 * them. open() must finish, with onOpen completing openDeferred, before messages can go out.
 * join() flushes the ICE candidates that sendTrickle buffered until then. onClosed and onFailure
 * reset the flags and fail every call still waiting, so a later open and join start over.
 */
package live.hms.video.signal.jsonrpc

import com.google.gson.JsonObject
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import live.hms.video.analytics.AnalyticsEvent
import live.hms.video.connection.models.HMSSessionDescription
import live.hms.video.connection.models.IceCandidateWithRole
import live.hms.video.error.ErrorFactory
import live.hms.video.error.HMSException
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.HMSTrackType
import live.hms.video.observers.OkHttpClientProvider
import live.hms.video.sdk.models.EventMessage
import live.hms.video.sdk.models.PeerMessage
import live.hms.video.sdk.models.SignalEvent
import live.hms.video.signal.HMSSignalMethod
import live.hms.video.signal.HMSSignalMethod.*
import live.hms.video.signal.SignalClient
import live.hms.video.signal.SignalListener
import live.hms.video.signal.model.JsonRpcRequest
import live.hms.video.signal.model.SignalMessage
import live.hms.video.utils.createCoroutineExceptionHandler
import live.hms.video.utils.GsonUtils
import live.hms.video.utils.HMSCoroutineScope
import live.hms.video.utils.HMSLogger
import live.hms.video.utils.UuidGenerator
import okhttp3.Response
import okhttp3.WebSocket
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * The observer receives server notifications, replies whose id matches no pending call, and
 * failures that happen after the socket has opened.
 */
internal class JSONRpcSignal(val observer: SignalListener) : SignalClient, HMSWebSocketListener() {
    /**
     * Stays null until open() runs. sendMessage drops a message silently when it is null, while
     * call() turns that case into a Generic error.
     */
    private var socket: WebSocket? = null

    /**
     * Set to true only after openDeferred resolves in open(), and set back to false in onClosed
     * and onFailure. close() and leave() do nothing when it is false.
     */
    override var isConnected = false
        private set

    /**
     * Decides whether sendTrickle sends a candidate or buffers it. It becomes true after the JOIN
     * reply arrives and goes back to false on close or failure, so candidates are buffered again
     * after a reconnect.
     */
    private var joined = false
    // A flag to see whether we are `peer-leave`ing or not
    private var leaving = false

    // A listener when the connection opens
    private var openDeferred = CompletableDeferred<Boolean>()

    // A listener when the connection closes
    private var closeDeferred = CompletableDeferred<Boolean>()

    // map of callbacks => api pairs
    private val callbacks = ConcurrentHashMap<String, Callback>()

    /**
     * ArrayList is not thread-safe, so every read and write happens inside
     * synchronized(pendingTrickles). The same lock also guards joined.
     */
    private val pendingTrickles = ArrayList<IceCandidateWithRole>()

    override suspend fun open(endpoint: String) {
        HMSLogger.d(TAG, "open: Connecting WebSocket to endpoint=$endpoint ⏰")
        // A finished deferred, whether it completed normally or with an error, is replaced so that
        // a reopened socket waits for its own onOpen. A deferred that is still pending is reused.
        if (openDeferred.isCompleted) openDeferred = CompletableDeferred()
        // The socket is created with this object as its listener, so onOpen, onMessage, onClosed
        // and onFailure arrive on OkHttp's threads.
        socket = OkHttpClientProvider.createWebSocket(endpoint, this)
        // If the handshake fails before the socket opens, this throws the error that onFailure
        // stored, for example an Authorization error for a 401 or 403 response. isConnected then
        // stays false.
        openDeferred.await()
        isConnected = true
        HMSLogger.d(TAG, "open: WebSocket connected to endpoint=$endpoint ✅")
    }

    override suspend fun join(
        name: String,
        metadata: String,
        serverSubDegrade: Boolean,
        offer: HMSSessionDescription
    ): HMSSessionDescription {
        val params = SignalMessage.Join(
            name = name,
            data = metadata,
            serverSubDegrade = serverSubDegrade,
            offer = offer
        )

        // If the JOIN call throws, joined stays false and the buffered candidates stay in the
        // list.
        val answer = call(JOIN, params, HMSSessionDescription::class.java)
        // The flag is set before the flush so that sendTrickle sends each buffered candidate
        // instead of adding it back to pendingTrickles. The lock keeps out candidates that the
        // peer connection's thread hands in meanwhile.
        synchronized(pendingTrickles) {
            joined = true
            pendingTrickles.forEach { sendTrickle(it) }
            pendingTrickles.clear()
        }
        return answer
    }

    override suspend fun close() {
        // Status code 1000 is a normal closure. The flags are reset later, in onClosed or
        // onFailure, not here.
        if (socket != null && isConnected) {
            HMSLogger.d(TAG, "close: closing socket")
            socket?.close(1000, "Closing")
        } else {
            HMSLogger.w(TAG, "close: Socket not yet initialized, ignoring `close()` call")
        }
    }

    override suspend fun leave() {
        // The flag is set before LEAVE is sent, so that a failure caused by the server dropping
        // the socket afterwards returns quietly from onFailure and is not reported to the
        // observer.
        leaving = true
        if (isConnected) {
            // LEAVE is sent without waiting for a reply, and the socket is closed right after.
            sendMessage(LEAVE, SignalMessage.Leave(version = VERSION))
            close()
        }
    }

    override fun updateTracks(tracks: List<EventMessage.Track>) {
        // The tracks are keyed by trackId. If two tracks share an id, the later one wins.
        sendMessage(TRACK_UPDATE, SignalMessage.TrackUpdate(tracks.associateByTo(HashMap()) { it.trackId }))
    }

    override suspend fun broadcast(message: SignalMessage) {
        call(BROADCAST, message, JsonObject::class.java)
    }

    override suspend fun offer(
        offer: HMSSessionDescription,
        retainTracks: List<EventMessage.Track>
    ): HMSSessionDescription {
        // Only the tracks that are present in the offer's SDP are sent along
        val tracks = HashMap<String, EventMessage.Track>()
        // The match is a plain substring search. For example, a track with trackId "abc" is kept
        // when the SDP contains "abc" anywhere, and a track the SDP never mentions is dropped.
        retainTracks.forEach { track ->
            if (offer.sdp.contains(track.trackId)) tracks[track.trackId] = track
        }
        val message = SignalMessage.SendOffer(offer, tracks)
        return call(OFFER, message, HMSSessionDescription::class.java)
    }

    override fun sendAnswer(answer: HMSSessionDescription) {
        sendMessage(ANSWER, SignalMessage.Answer(answer))
    }

    /**
     * The lock is the same one join() holds while it flushes. A candidate is therefore either
     * buffered before the flush or sent after joined is true, and none is lost in between.
     */
    override fun sendTrickle(trickle: IceCandidateWithRole) = synchronized(pendingTrickles) {
        if (joined) {
            sendMessage(TRICKLE, SignalMessage.Trickle.fromModel(trickle))
        } else {
            pendingTrickles += trickle
        }
    }

    override suspend fun changeRole(
        peerToken: String,
        role: String
    ) {
        // The reply is parsed into a JsonObject and thrown away. A server error still reaches the
        // caller as an exception from call().
        call(ROLE_CHANGE, SignalMessage.RoleChangeAccept(peerToken, role), JsonObject::class.java)
    }

    override suspend fun requestRoleChange(
        role: String,
        isForced: Boolean,
        peerToEdit: String
    ) {
        call(ROLE_CHANGE_REQUEST,
            SignalMessage.RoleChangeRequest(
                requestedFor = peerToEdit,
                roleName = role,
                force = isForced
            ),
            JsonObject::class.java)
    }

    override suspend fun startRtmp(request: PeerMessage) {
        call(
            RTMP_START,
            SignalMessage.RtmpStart(
                request.startedAt,
                request.layout,
                request.rtmpUrls,
                request.mediaProperties
            ),
            JSONObject::class.java
        )
    }

    override suspend fun startHls(request: SignalEvent) {
        call(
            HLS_START,
            SignalMessage.HLSStart(request.beamId, request.hlsMeetingUrlVariants),
            JSONObject::class.java
        )
    }

    override suspend fun stopHls(request: SignalEvent?) {
        call(HLS_STOP, SignalMessage.HLSStop(request?.beamId), JSONObject::class.java)
    }

    override suspend fun sendPeerLeave(
        peer: String,
        reason: String
    ) {
        call(PEER_LEAVE_REQUEST, SignalMessage.RemovePeerRequest(peer, reason), JsonObject::class.java)
    }

    override suspend fun changeTrackMuteState(
        isMute: Boolean,
        type: HMSTrackType?,
        source: String,
        roles: List<String>,
        peerToEdit: String
    ) {
        call(
            CHANGE_TRACK_MUTE_STATE_REQUEST,
            SignalMessage.TrackUpdateAllRequest(
                null,
                value = isMute, type = type,
                source = source,
                roles = roles
            ),
            JsonObject::class.java
        )
    }

    override suspend fun endRoom(
        reason: String,
        lock: Boolean
    ): Boolean {
        // true is returned only when the call did not throw. A rejection from the server comes out
        // as an exception, never as false.
        call(END_ROOM, SignalMessage.EndRoomRequest(lock = lock, reason = reason), JsonObject::class.java)
        return true
    }

    override suspend fun updatePeerName(name: String) {
        // PEER_UPDATE carries either a name or metadata. The field that is not being changed is
        // sent as null.
        call(PEER_UPDATE, SignalMessage.PeerMetadataUpdate(name, null), JSONObject::class.java)
    }

    override suspend fun updatePeerMetadata(metadata: String) {
        call(PEER_UPDATE, SignalMessage.PeerMetadataUpdate(null, metadata), JSONObject::class.java)
    }

    override suspend fun stopRtmpAndRecording() {
        // The parsed result is only written to the log.
        val result = call(RTMP_STOP, SignalMessage.RtmpStop(), JSONObject::class.java)
        HMSLogger.d(TAG, "Result was $result")
    }

    override suspend fun requestTrackUpdate(
        track: HMSTrack,
        peerId: String,
        mute: Boolean
    ) {
        // The request names the track by its own id together with the id of its stream.
        call(
            TRACK_UPDATE_REQUEST,
            SignalMessage.TrackUpdateRequest(
                peerId,
                track.trackId,
                track.stream.id,
                mute
            ),
            JsonObject::class.java
        )
    }

    override fun sendAnalytics(event: AnalyticsEvent) {
        sendMessage(ANALYTICS, SignalMessage.Event.fromEvent(event))
    }

    /**
     * The generic type parameter only affects how the result is parsed. A JsonObject or JSONObject
     * return type serves calls that just need an acknowledgement.
     */
    private suspend fun <T> call(method: HMSSignalMethod, message: SignalMessage, returnType: Class<T>): T {
        val callbackId = UuidGenerator.newPeerId()
        val deferred = CompletableDeferred<String>()

        val rpcRequest = JsonRpcRequest(callbackId, method, message)
        val messageJson = rpcRequest.toJsonString()
        // The callback is registered before sending. Otherwise a fast reply could reach onMessage
        // before the entry exists and would be forwarded to the observer as unmatched.
        callbacks[callbackId] = Callback(deferred, messageJson, method)
        try {
            HMSLogger.v(TAG, "Sending ws message: [size=${messageJson.length}] $messageJson")
            // The reply is delivered through onMessage, which completes the deferred with the raw
            // "result" JSON or completes it exceptionally with a server error built from the
            // reply's "error" code and message.
            // A request that cannot be sent would wait forever for its reply.
            if (socket?.send(messageJson) != true) throw UninitializedPropertyAccessException()
            // Resumes with the raw "result" JSON. Throws the server or network error that
            // onMessage, onClosed or onFailure set on the deferred.
            val response = deferred.await()
            callbacks.remove(callbackId)
            // Gson maps the result JSON onto returnType. For example, HMSSessionDescription is
            // used for the JOIN and OFFER answers.
            return GsonUtils.gson.fromJson(response, returnType)
        } catch (e: UninitializedPropertyAccessException) {
            callbacks.remove(callbackId)
            throw ErrorFactory.Generic.create(
                ErrorFactory.Action.NONE,
                "Websocket was either not initialized or not connected"
            )
        } catch (e: Throwable) {
            // This also runs when the waiting coroutine is cancelled, because
            // CancellationException is a Throwable. The entry is removed and the exception is
            // rethrown unchanged.
            callbacks.remove(callbackId)
            throw e
        }
    }

    private fun sendMessage(api: HMSSignalMethod, message: SignalMessage) {
        // The request has no callback id, so nothing is registered for a reply, and whether the
        // send succeeded is never checked.
        val rpcRequest = JsonRpcRequest(api, message)
        val messageJson = rpcRequest.toJsonString()
        HMSLogger.v(TAG, "Sending ws message: [size=${messageJson.length}] $messageJson")
        socket.sendText(messageJson)
    }

    private fun WebSocket?.sendText(message: String) {
        // The Boolean returned by send is ignored.
        this?.send(message)
    }

    override fun onOpen(webSocket: WebSocket, response: Response) {
        super.onOpen(webSocket, response)

        // Completing this deferred resumes open(), which is suspended in await.
        openDeferred.complete(true)
    }

    /**
     * The flags are reset so that a later open and join start from a clean state.
     */
    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        super.onClosed(webSocket, code, reason)

        // Reset the flags
        leaving = false
        isConnected = false
        // Pending calls then fail with a Network error that carries the close code and reason.
        // Their entries are removed only when each call() catches that error.
        joined = false
        // A call still waiting for its reply gets none on this socket.
        callbacks.values.forEach { it.deferred.completeExceptionally(ErrorFactory.Network.create(ErrorFactory.Action.NONE, "WebSocket closed: $code $reason")) }
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        /*
        Whenever you certification is considered invalid by the websocket close with this code (401|403)
         */
        isConnected = false
        // Pending calls are failed before the leaving check, so even a clean leave fails any call
        // still waiting.
        joined = false
        // A call still waiting for its reply gets none on this socket.
        callbacks.values.forEach { it.deferred.completeExceptionally(ErrorFactory.Network.create(ErrorFactory.Action.NONE, t.message ?: "WebSocket Disconnected", t)) }

        // closeDeferred is completed normally by an on-policy-change notification. On failure it
        // is completed with the error if still open, then replaced so the next connection starts
        // with a fresh one.
        if (closeDeferred.isActive) {
            closeDeferred.completeExceptionally(t)
        }
        closeDeferred = CompletableDeferred()

        if (leaving) {
            // This is in response to the peer leave that we sent, so this should be a clean shutdown
            // We do nothing here
            leaving = false
            return
        }

        // The superclass handler runs only for failures that are not part of a leave.
        super.onFailure(webSocket, t, response)

        var error: HMSException = ErrorFactory.Network.create(
            ErrorFactory.Action.NONE,
            errorDescription = t.message ?: "WebSocket Disconnected",
            throwable = t
        )

        // A 401 or 403 handshake response becomes an Authorization error with action INIT, and it
        // records the endpoint and the response.
        if (response != null && (response.code == 401 || response.code == 403)) {
            error = ErrorFactory.Authorization.create(
                reason = response.code,
                action = ErrorFactory.Action.INIT,
                errorDescription = "Token Not Authorized",
                throwable = t,
                info = mapOf(
                    "endpoint" to socket?.request()?.url.toString(),
                    "response_code" to response.code,
                    "response" to response.toString()
                )
            )
        }
        // If the socket had already opened, this is a later disconnect and goes to the observer.
        // Otherwise it is an open failure, and open() rethrows it from await.
        if (openDeferred.isCompleted) {
            observer.onFailure(error)
        } else {
            openDeferred.completeExceptionally(error)
        }
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        super.onMessage(webSocket, text)
        // The whole frame is parsed as a JsonObject, and a malformed frame throws here on the
        // socket thread. Frames with an id are replies, and frames with a method are server
        // notifications.
        val json = GsonUtils.gson.fromJson(text, JsonObject::class.java)

        if (json.has("id")) {
            val id = json.get("id").asString
            // An id with no pending call, for example a reply that arrives after its call already
            // failed, is handed to the observer.
            if (callbacks.containsKey(id)) {
                val callback = callbacks.remove(id)!!
                // A reply without "result" must have an "error" object with a code and a message.
                // The error action comes from the method of the request, so a failed JOIN uses
                // JOIN.toErrorAction().
                if (json.has("result")) {
                    callback.deferred.complete(json.get("result").toString())
                } else {
                    HMSLogger.e(TAG, "Server Side Error: [size=${text.length}] $text")
                    val error = json.getAsJsonObject("error")
                    val errorCode = error.get("code").asInt
                    val action = callback.method.toErrorAction()
                    val errorMessage = error["message"].asString
                    val ex = ErrorFactory.Server.create(errorCode, action, errorMessage)
                    callback.deferred.completeExceptionally(ex)
                }
            } else {
                // There was a message with an `id` but no matching callback
                HMSCoroutineScope.launch(createCoroutineExceptionHandler(TAG)) {
                    observer.onMessage(json)
                }
            }
        } else if (json.has("method")) {
            val methodStr = json.get("method").asString
            // This notification completes closeDeferred and then continues through the normal
            // dispatch below.
            if (methodStr == "on-policy-change") {
                if (!closeDeferred.isCompleted) closeDeferred.complete(true)
            }
            val method = HMSSignalMethod.fromValue(methodStr)
            // SDK notifications skip parsing, and the raw JSON goes straight to the observer.
            if (method == SDK_NOTIFICATION) {
                HMSCoroutineScope.launch(createCoroutineExceptionHandler(TAG)) {
                    observer.onMessage(json)
                }
                return
            }
            // Every other notification must carry a "params" object.
            val data = json.get("params").asJsonObject
            val params = SignalMessage.parse(method, data)

            if (params is SignalMessage.Unknown) {
                HMSLogger.w(TAG, "Ignoring unsupported notification: ${json.get("params")}")
                return
            }

            HMSLogger.v(TAG, "[method=$method] Received params=$params")

            // Each handled case is launched on HMSCoroutineScope, so the observer's work runs off
            // the socket thread. TRICKLE and OFFER are launched without the exception handler the
            // other launches use.
            when (method) {
                TRICKLE -> HMSCoroutineScope.launch {
                    observer.onTrickle(
                        (params as SignalMessage.Trickle).toCandidateModel()
                    )
                }
                OFFER -> HMSCoroutineScope.launch {
                    val offer = (params as SignalMessage.Offer).toDescription()
                    observer.onOffer(offer)
                }
                SERVER_ERROR -> HMSCoroutineScope.launch {
                    params as SignalMessage.OnError

                    val errorCode = params.code
                    // The action comes from SERVER_ERROR itself, because this error is not tied to
                    // any request.
                    val action = method.toErrorAction()
                    val errorMessage = params.message
                    val ex = ErrorFactory.Server.create(errorCode, action, errorMessage)
                    observer.onServerError(ex)
                }
                else -> {
                    HMSLogger.w(
                        TAG, "Received unknown $method message from server, " +
                                "[size=${text.length}] $text"
                    )
                }
            }
        } else {
            HMSLogger.w(TAG, "WebSocket message has no `method` or `id` field, message=$json")
        }
    }

    /**
     * Holds the deferred that the waiting call() suspends on, the JSON of the request as sent, and
     * the request method, which onMessage uses to choose the error action.
     */
    private data class Callback(
        val deferred: CompletableDeferred<String>,
        val message: String,
        val method: HMSSignalMethod
    )

    companion object {
        private const val TAG = "JsonRPCSignal"
        /**
         * Sent as the version field of the LEAVE message.
         */
        private const val VERSION = "1.0"
    }
}

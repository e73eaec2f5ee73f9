// Stand-in for the fraud-detection SDK's server, which cannot be had: a small HTTP server on 127.0.0.1.
package com.fenvorio.fraudsdk.standin

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Serves the paths that the SDK's properties name (looked up through [paths]; a "/vN" prefix is
 * accepted): hands each session (its request-id) fresh keys, decrypts uploads with the session's
 * mk, checks the validation posts' HMACs with the session's hmk, and keeps what it receives.
 */
class FraudSdkServer(private val paths: (String) -> String?, port: Int = 0) : AutoCloseable {
    class Session(val hmk: String, val mk: String, val requestId: String)
    class Upload(val sessionId: String, val record: JsonObject, val releaseVersion: String?, val sdkVersion: String?)
    class Validation(val path: String, val sessionId: String, val raw: String?, val valid: Boolean)

    val sessions = ConcurrentHashMap<String, Session>()
    val uploads = CopyOnWriteArrayList<Upload>()
    val errorReports = CopyOnWriteArrayList<JsonObject>()
    val memDumps = CopyOnWriteArrayList<JsonObject>()
    val validations = CopyOnWriteArrayList<Validation>()

    private val random = SecureRandom()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                reply(exchange, 400, JsonObject().apply { addProperty("error", e.toString()) })
            }
        }
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.replaceFirst(Regex("^/v\\d+(?=/)"), "")
        val requestId = exchange.requestHeaders.getFirst("request-id")
        if (requestId == null || exchange.requestHeaders.getFirst("accessKey").isNullOrEmpty()) {
            return reply(exchange, 401, null)
        }
        if (exchange.requestMethod == "GET" && path == paths("hMacPath")) {
            val session = Session(newKey(), newKey(), newKey())
            sessions[requestId] = session
            return reply(exchange, 200, JsonObject().apply {
                addProperty("hmk", session.hmk); addProperty("requestId", session.requestId); addProperty("mk", session.mk)
            })
        }
        if (exchange.requestMethod != "POST") return reply(exchange, 405, null)
        val body = JsonParser.parseString(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).asJsonObject
        when (path) {
            paths("datapath") -> {
                val session = sessions[requestId] ?: return reply(exchange, 403, null)
                val record = JsonParser.parseString(decrypt(body.get("data").asString, session.mk)).asJsonObject
                uploads.add(Upload(requestId, record, body.get("releaseVersion")?.asString, body.get("sdkVersion")?.asString))
            }
            paths("errorpath") -> errorReports.add(body)
            paths("memDumpPath") -> memDumps.add(body)
            paths("sdkSigPath"), paths("apkSigPath") -> {
                val session = sessions[requestId] ?: return reply(exchange, 403, null)
                val signed = JsonParser.parseString(body.get("data").asString).asJsonObject
                val raw = signed.get("raw")?.asString
                val valid = raw != null && MessageDigest.isEqual(hmac(raw, session.hmk).toByteArray(), signed.get("hmac")?.asString?.toByteArray())
                validations.add(Validation(path, requestId, raw, valid))
                if (!valid) return reply(exchange, 401, null)
            }
            else -> return reply(exchange, 404, null)
        }
        reply(exchange, 200, JsonObject().apply { addProperty("received", true) })
    }

    private fun newKey(): String {
        val bytes = ByteArray(24).also { random.nextBytes(it) }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    /** AES/ECB/PKCS5 with the first 16 bytes of SHA-1(mk), the body Base64 without padding. */
    private fun decrypt(data: String, mk: String): String {
        val key = MessageDigest.getInstance("SHA-1").digest(mk.toByteArray(Charsets.UTF_8)).copyOf(16)
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"))
        return cipher.doFinal(Base64.getDecoder().decode(data)).toString(Charsets.UTF_8)
    }

    private fun hmac(data: String, key: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        return Base64.getEncoder().encodeToString(mac.doFinal(data.toByteArray(Charsets.UTF_8)))
    }

    private fun reply(exchange: HttpExchange, code: Int, json: JsonObject?) {
        val bytes = (json?.toString() ?: "{}").toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}

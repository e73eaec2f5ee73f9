// Stand-in for the video service's auth tokens: HS256-signed JWTs that the stand-in servers mint and check.
package live.hms.stub

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * A token is `base64url(header).base64url(payload).base64url(signature)`, unpadded, where the
 * payload is `{"room_id": ..., "user_id": ..., "role": ..., "iat": seconds}` and the signature is
 * HMAC-SHA256 over `header.payload` with the servers' secret.
 */
class StubTokens(private val secret: ByteArray) {

    /** The claims of a token that verified. */
    data class Claims(val roomId: String, val userId: String, val role: String)

    fun mint(roomId: String, userId: String, role: String): String {
        val header = JsonObject().apply { addProperty("alg", "HS256"); addProperty("typ", "JWT") }
        val payload = JsonObject().apply {
            addProperty("room_id", roomId)
            addProperty("user_id", userId)
            addProperty("role", role)
            addProperty("iat", System.currentTimeMillis() / 1000)
        }
        val signed = encode(header.toString().toByteArray()) + "." + encode(payload.toString().toByteArray())
        return signed + "." + encode(sign(signed))
    }

    /** The token's claims, or null when it is malformed, unsigned by these servers or lacks a claim. */
    fun verify(token: String): Claims? {
        val parts = token.split(".")
        if (parts.size != 3) return null
        val signature = try { Base64.getUrlDecoder().decode(parts[2]) } catch (e: IllegalArgumentException) { return null }
        if (!MessageDigest.isEqual(signature, sign(parts[0] + "." + parts[1]))) return null
        val payload = try {
            JsonParser.parseString(String(Base64.getUrlDecoder().decode(parts[1]))).asJsonObject
        } catch (e: RuntimeException) {
            return null
        }
        val room = payload.get("room_id")?.takeIf { it.isJsonPrimitive }?.asString ?: return null
        val user = payload.get("user_id")?.takeIf { it.isJsonPrimitive }?.asString ?: return null
        val role = payload.get("role")?.takeIf { it.isJsonPrimitive }?.asString ?: return null
        return Claims(room, user, role)
    }

    private fun sign(data: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(data.toByteArray())

    private fun encode(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}

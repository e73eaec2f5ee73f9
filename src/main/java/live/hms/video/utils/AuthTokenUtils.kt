/*
 * Validates a JWT-style token and parses its middle segment into a room, user and role record. The
 * token is split on dots and the second part is Base64-decoded to JSON and read by the shared Gson
 * instance. Every failure, from an empty token to a bad encoding or bad JSON, is logged and raised
 * as the same invalid-token-format init error with a different message.
 */
package live.hms.video.utils

import android.util.Base64
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.SerializedName
import live.hms.video.error.ErrorFactory
import java.nio.charset.StandardCharsets

object AuthTokenUtils {
    /**
     * Decodes the payload of the JWT
     */
    fun getJwtPayload(token: String): AuthToken {
        HMSLogger.d("AuthTokenUtils", "getJWTPayload")
        // An empty token is rejected before splitting.
        if (token.isEmpty())
            throw ErrorFactory.InitErrors.invalidTokenFormat(
                ErrorFactory.Action.INIT,
                "Token cannot be an empty string"
            )
        val split = token.split(".")
        // For example, "h.p.s" gives three parts and passes, while "h.p" gives two and throws.
        if (split.size != 3)
            throw ErrorFactory.InitErrors.invalidTokenFormat(
                ErrorFactory.Action.INIT,
                "Expected 3 '.' separate fields - header, payload and signature respectively"
            )
        // get payload and decode into string
        return try {
            // Only index 1, the payload, is read; the header and signature are never decoded or
            // checked here.
            val parsedString = String(Base64.decode(split[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP), StandardCharsets.UTF_8)
            GsonUtils.gson.fromJson(parsedString, AuthToken::class.java)
        } catch (jsonException: JsonSyntaxException) {
            // Malformed JSON in the payload lands here, and its detail goes only to the log.
            HMSLogger.e("AuthTokenUtils", "Error parsing json", jsonException)
            throw ErrorFactory.InitErrors.invalidTokenFormat(
                ErrorFactory.Action.INIT,
                "Token is missing room id"
            )
        } catch (otherException: Exception) {
            // Other failures, such as a payload that is not valid Base64, are passed on with their
            // own message, or an empty one.
            HMSLogger.e("AuthTokenUtils", "Error not parsing json", otherException)
            throw ErrorFactory.InitErrors.invalidTokenFormat(
                ErrorFactory.Action.INIT,
                otherException.message.orEmpty()
            )
        }
    }
    /**
     * Gson fills these fields from the JSON keys named in the annotations.
     */
    data class AuthToken (
        @SerializedName("room_id")
        val roomId: String,
        @SerializedName("user_id")
        val userId: String,
        @SerializedName("role")
        val role: String
    )
}

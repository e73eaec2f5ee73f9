/*
 * Computes an HMAC-SHA256 tag over raw bytes with a string key and returns it as padded
 * single-line Base64 text.
 */
package com.fenvorio.fraudsdk.helpers

import android.os.Build
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class Encrypt {
    companion object {

        @JvmStatic
        @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
        fun createHmacSha256(
            data: ByteArray,
            key: String
        ): String {

            val mac = Mac.getInstance("HmacSHA256")
            // The key string becomes bytes in the platform default charset, so the same key gives
            // the same MAC only where that charset matches.
            val secret = SecretKeySpec(key.toByteArray(), "HmacSHA256")
            mac.init(secret)
            // java.util.Base64 exists only from API 26 (above N_MR1), so older devices use
            // android.util.Base64; NO_WRAP makes both branches yield the same unbroken text.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                val encoder = Base64.getEncoder()
                return (encoder.encodeToString(mac.doFinal(data)))
            } else {

                val encoder = android.util.Base64.encodeToString(mac.doFinal(data), android.util.Base64.NO_WRAP)
                return (encoder)
            }

        }
    }
}

/*
 * Shared utilities: a Base64 SHA-256 digest of bytes and a random 16-character alphanumeric
 * identifier.
 */
package com.fenvorio.fraudsdk.helpers

import com.fenvorio.fraudsdk.FD_DATA_TYPE
import java.security.MessageDigest

class HelperFuntions {
    companion object {
        private const val HASH_TYPE: String = "SHA-256"

        @Throws(Exception::class)
        fun hash(data: ByteArray): String {
            try {
                val md = MessageDigest.getInstance(HASH_TYPE)
                md.update(data)
                // NO_PADDING trims the '=', so the 32-byte digest becomes 43 characters instead of
                // 44.
                val encoded = android.util.Base64.encodeToString(
                    md.digest(),
                    android.util.Base64.NO_PADDING or android.util.Base64.NO_WRAP
                )
                return (encoded)
            } catch (e: java.security.NoSuchAlgorithmException) {
                // A missing algorithm is rethrown wrapped in a plain Exception, as the @Throws
                // declaration states.
                throw Exception(e);
            }
        }

        fun randomID(): String {
            var length = 16
            val source = ('a'..'z') +
                    ('A'..'Z') +
                    ('0'..'9')
            // Each character is drawn independently from 62 symbols, so repeated characters are
            // possible.
            return List(length) { source.random() }.joinToString("")
        }

        fun getFDdataHash(currentData: FD_DATA_TYPE) {

        }
    }
}

/*
 * Encrypts and decrypts UTF-8 text with AES in ECB mode with PKCS5 padding, carrying ciphertext as
 * unpadded single-line Base64. Both encrypt and decrypt first call setKey, which rebuilds the key
 * from the given secret and stores it in companion-level fields shared by every caller. So the
 * cipher is always initialised right after the key is replaced. Any failure is printed and turns
 * into a null result rather than an exception.
 */
package com.fenvorio.fraudsdk.helpers

import android.util.Base64
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Arrays
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

class EncryptMessageAes {
    public companion object{

    private var secretKey: SecretKeySpec? = null
    private lateinit var key: ByteArray

    //derives the AES key from the first 16 bytes of the secret's SHA-1
    public fun setKey(myKey: String) {
        var sha: MessageDigest? = null
        try {
            key = myKey.toByteArray(Charset.forName("UTF-8"))
            sha = MessageDigest.getInstance("SHA-1")
            key = sha.digest(key)
            // SHA-1 yields 20 bytes; copyOf keeps the first 16, which is the AES-128 key length.
            key = Arrays.copyOf(key, 16)
            secretKey = SecretKeySpec(key, "AES")
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    //this method accepts two arguments, string and secret key.
    //with encode format
    public fun encrypt(strToEncrypt: String, secret: String): String? {
        try {
            setKey(secret)
            val cipher: Cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
            // If setKey has never succeeded, secretKey is still null, init throws, and the catch
            // below makes the result null.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey)

            // NO_PADDING drops trailing '=' characters; decrypt decodes with the same flags, so
            // output from encrypt round-trips.
            return Base64.encodeToString(
                cipher.doFinal(strToEncrypt.toByteArray(Charset.forName("UTF-8"))),
                Base64.NO_PADDING or Base64.NO_WRAP
            )
        } catch (e: Exception) {
            println("Error while encrypting: $e")
        }
        return null
    }

    //this method accepts two arguments, encoded string and secret key.
    //with decode format

    public fun decrypt(strToDecrypt: String?, secret: String): String? {
        try {
            setKey(secret)
            // Transformation names are matched without regard to case, so PKCS5PADDING selects the
            // same cipher as encrypt's PKCS5Padding.
            val cipher: Cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING")
            cipher.init(Cipher.DECRYPT_MODE, secretKey)
            // String(bytes) decodes the plaintext with the platform default charset, while encrypt
            // encoded it as UTF-8.
            return String(
                cipher.doFinal(
                    Base64.decode(
                        strToDecrypt,
                        Base64.NO_PADDING or Base64.NO_WRAP
                    )
                )
            )
        } catch (e: Exception) {
            println("Error while decrypting: $e")
        }
        return null
    }

}
}

/*
 * Both entry points read a local hash afresh and pass it to validate. validate wraps the hash with
 * its HMAC in an HMAC_DATA_TYPE, turns that into JSON and posts it through
 * HttpRequestHandler.postCpp with the release version, worker session, brand and token. The
 * server's answer is the return value, and nothing here retries a failed post.
 */
package com.fenvorio.fraudsdk.StoreLoader

import android.content.Context
import com.fenvorio.fraudsdk.HMAC_DATA_TYPE
import com.fenvorio.fraudsdk.features.ApkSignatures
import com.fenvorio.fraudsdk.features.SdkSignatureValidation
import com.fenvorio.fraudsdk.helpers.Encrypt
import com.fenvorio.fraudsdk.helpers.HttpRequestHandler
import com.google.gson.GsonBuilder

/**
 * Has the server validate this build: the SDK (dex) hash or the APK signature is signed with the
 * session's hmacKey and posted to url_path. A hash that cannot be read or a post that the server
 * refuses throws, for StoreLoaderWorker to report.
 */
class Store(private val context: Context) {

    fun startSDKvalidation(phoneBrand: String, url_path: String, releaseVersion: String, hmacKey: String, token: String, workerSessionId: String): String {
        val hash = SdkSignatureValidation(context).getSdkSignature() ?: throw Exception("sdk signature not found")
        return validate(hash, phoneBrand, url_path, releaseVersion, hmacKey, token, workerSessionId)
    }

    fun startAPKvalidation(phoneBrand: String, url_path: String, releaseVersion: String, hmacKey: String, token: String, workerSessionId: String): String {
        val signature = ApkSignatures(context).getAppSignature() ?: throw Exception("apk signature not found")
        return validate(signature, phoneBrand, url_path, releaseVersion, hmacKey, token, workerSessionId)
    }

    private fun validate(raw: String, brand: String, url: String, releaseVersion: String, hmacKey: String, token: String, workerSessionId: String): String {
        // The HMAC covers the UTF-8 bytes of raw, so the server must hash the same text to get the
        // same value.
        val signed = HMAC_DATA_TYPE(hmac = Encrypt.createHmacSha256(raw.toByteArray(), hmacKey), raw = raw)
        val data = GsonBuilder().disableHtmlEscaping().create().toJson(signed)
        return HttpRequestHandler().postCpp(releaseVersion, workerSessionId, brand, url, data, token)
            ?: throw Exception("validation refused by $url")
    }
}

/*
 * Sends the SDK's HTTP traffic through one OkHttpClient per handler, synchronously on the calling
 * thread. gethmacKey fetches key material with a GET and parses it with Gson, while post, postCpp
 * and postMemDump send JSON bodies. Every request carries request-id, accessKey, event_type DEVICE
 * and a JSON Content-Type header. Failure handling differs. getHmac, gethmacKey and post throw on
 * status 300 or above, postCpp logs the error and returns null, and postMemDump swallows every
 * error.
 */
package com.fenvorio.fraudsdk.helpers

import androidx.annotation.Keep
import com.fenvorio.fraudsdk.MEM_DUMP_DATA
import com.google.gson.GsonBuilder
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

class HttpRequestHandler {
    /**
     * Media type shared by every request body built in this class.
     */
    val JSON = "application/json; charset=utf-8".toMediaTypeOrNull()
    private var client = OkHttpClient()



    @Throws(IOException::class, Exception::class)
    private fun getHmac(url: String?, requestId: String?, version: String?,accessKey: String): String? {
        if (version === null ||  url === null  ) {
            return null
        }
        if (requestId === null ) {
            return null
        }
        println("FSDK get hmac post started")
        val request: Request = Request.Builder()
            .addHeader("app-version", "${version}")
            .addHeader("request-id", "${requestId}")
            .addHeader("accessKey", accessKey)
            .addHeader("event_type", "DEVICE")
            .addHeader("Content-Type", "application/json")
            .url(url)
            .get()
            .build()

        // execute blocks until the response arrives, so on Android it must not run on the main
        // thread.
        val response = client.newCall(request).execute()
        // Any status of 300 or above counts as failure; the response is closed before throwing so
        // its connection is released.
        if (response.code >= 300) {
            response.close()
            throw Exception("$url${ErrorStringsContants.REQUEST_FAILED}${response.code}");
        }
        // string() reads the whole body and closes the response.
        return response.body!!.string()

    }

    /**
     * Gson fills these by field name from the key response JSON; any field absent from the JSON
     * stays null.
     */
    @Keep
    data class HMAC_DATA_TYPE(
        var hmk: String?,
        var requestId: String?,
        var mk:String?

    )
    /**
     * Result of gethmacKey: hmacKey is always non-null when returned, mKey may be null.
     */
    @Keep
    data class CRYPTO_KEY_TYPE(
        var hmacKey: String?,
        var mKey:String?

    )


    @Throws(Exception::class)
    fun gethmacKey(
        releaseVersion: String,
        workerSessionId: String,
        brand: String,
        baseurl:String,
        path:String,
        accessKey: String,
        iteration:Int? =null
    ):CRYPTO_KEY_TYPE {
        try {
            val url = baseurl+ path
            var keyResponse:String? = if (iteration!= null){
                getHmac("$baseurl/v${iteration}${path}", workerSessionId , releaseVersion, accessKey )
            }else{
                getHmac(url , workerSessionId , releaseVersion , accessKey)

            }
            val gson = GsonBuilder().disableHtmlEscaping().create()
            val data: HMAC_DATA_TYPE = gson.fromJson(keyResponse, HMAC_DATA_TYPE::class.java)
            val hmacKey: String? = data.hmk
            val mKey: String? = data.mk

            // A missing hmk fails the call, while a missing mk is passed on as null.
            if (hmacKey != null) {

                return CRYPTO_KEY_TYPE(hmacKey = hmacKey,  mKey =mKey)

            } else throw Exception("No hmac key data in the reponse body")


        } catch (e: Exception) {
            // Every failure, including HTTP and parse errors, is rethrown as a new Exception
            // holding only the original's toString text, so the original type and stack trace are
            // not attached as its cause.
            throw Exception(e.toString())

        }
    }


    @Throws(IOException::class)
    fun post(url: String, json: String, requestId: String, accessKey: String): String {
        println("FSDK post started")
        // The JSON string is encoded with the charset named in JSON, which is UTF-8.
        val body: RequestBody = RequestBody.create(JSON, json)
        val request: Request = Request.Builder()
            .addHeader("request-id", "${requestId}")
            .addHeader("accessKey", accessKey)
            .addHeader("event_type", "DEVICE")
            .addHeader("Content-Type", "application/json")
            .url(url)
            .post(body)
            .build()
        val response = client.newCall(request).execute()
        println("FSDK post done with code ${response.code}")
        // Same status rule as getHmac; on success the response body text is returned to the
        // caller.
        if (response.code >= 300) {
            response.close()
            throw Exception("$url${ErrorStringsContants.REQUEST_FAILED}${response.code}");
        }
        return response.body!!.string()


    }

    /**
     * Wraps release version, brand and data in a DATA_CPP, posts it as JSON and returns the status
     * code as text, e.g. "200". Any failure, including a status of 300 or above, is printed and
     * gives null.
     */
    fun postCpp(
        releaseVersion: String,
        workerSessionId: String,
        brand: String,
        url: String,
        data: String,
        accessKey: String
    ):String? {
        try {
            val cppLog = DATA_CPP(
                brand = brand,
                data = data,
                releaseVersion = releaseVersion
            )
            val json = GsonBuilder().disableHtmlEscaping().create().toJson(cppLog)

            println("FSDK CPP post started")
            val body: RequestBody = RequestBody.create(JSON, json)

            val request: Request = Request.Builder()
                .addHeader("request-id", "${workerSessionId}")
                .addHeader("accessKey", accessKey)
                .addHeader("event_type", "DEVICE")
                .addHeader("Content-Type", "application/json")
                .url(url)
                .post(body)
                .build()
            val response = client.newCall(request).execute()
            println("FSDK CPP post done with code: ${response.code}")
            // The body is never read, so closing at once frees the connection; response.code stays
            // readable after close, which the check below relies on.
            response.close()
            if (response.code >= 300) {
                throw Exception("$url${ErrorStringsContants.REQUEST_FAILED}${response.code}");
            }

            return response.code.toString()

        } catch (e:Exception){
               println("FSDK CPP Request Error: $e")
            return null
        }


    }

    /**
     * Posts a MEM_DUMP_DATA object serialized with Gson; the status is only printed, and no error,
     * HTTP or otherwise, reaches the caller.
     */
    fun postMemDump(
        url: String,
        data:MEM_DUMP_DATA,
        requestId: String,
        accessKey: String
    ) {

        try {
            println("FSDK analytics post started")
            val json = GsonBuilder().disableHtmlEscaping().create().toJson(data)
            val body: RequestBody = RequestBody.create(JSON, json)

            val request: Request = Request.Builder()
                .addHeader("request-id", "${requestId}")
                .addHeader("accessKey", accessKey)
                .addHeader("event_type", "DEVICE")
                .addHeader("Content-Type", "application/json")
                .url(url)
                .post(body)
                .build()
            val response = client.newCall(request).execute()
            println("FSDK analytics post done with code: ${response.code}")
            // Closing without reading the body releases the connection back to the client.
            response.close()
        } catch (e: Exception) {

            println(e)

        }


    }
}

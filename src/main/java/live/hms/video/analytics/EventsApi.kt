/*
 * Posts one analytics entity as JSON to a configurable endpoint and reports whether the server
 * accepted it. buildRequest puts the user agent both in the URL query and on the entity before
 * serialising it, and authorises with the entity's own token. sendEvent runs the call
 * synchronously and turns every outcome into a Boolean.
 */
package live.hms.video.analytics

import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import kotlinx.coroutines.CompletableDeferred
import live.hms.video.database.model.AnalyticsEntityModel
import live.hms.video.observers.OkHttpClientProvider
import live.hms.video.utils.GsonUtils
import live.hms.video.utils.HMSLogger
import live.hms.video.utils.HMSUtils
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

object EventsApi {
    // Where the events are reported; a setting, so that runs can point it at their own server.
    var endpoint = "https://events.example/v2/client/report"

    //Create Api Request
    private fun buildRequest(entity: AnalyticsEntityModel, token: String): Request {

        val api = "$endpoint?user_agent=${HMSUtils.encodedUserAgent}"
        val mediaType: MediaType? = "application/json; charset=utf-8".toMediaTypeOrNull()
        // This writes to the caller's entity, so the agent stays set on it after the call.
        entity.agent = HMSUtils.userAgent
        val json = GsonUtils.gson.toJson(entity)
        val body: RequestBody = json.toRequestBody(mediaType)
        val request = Request.Builder()
            .url(api)
            .addHeader("Authorization", "Bearer $token")
            .addHeader("Accept-Type", "application/json")
            .post(body)
            .build()
        HMSLogger.d(TAG, "makeInitRequest: request=${request.url}")
        return request
    }

    suspend fun sendEvent(entity: AnalyticsEntityModel): Boolean {
        val request: Request = buildRequest(entity, entity.token)
        val callback = CompletableDeferred<Boolean>()
        try {
            // The call blocks the current thread; a network failure or any other exception yields
            // false instead of propagating.
            val response = FirebasePerfOkHttpClient.execute(OkHttpClientProvider.client.newCall(request))
            response.close()
            // Closing the body first still leaves the status code readable; only 2xx responses
            // count as success.
            if (response.isSuccessful) {
                callback.complete(true)
            } else {
                callback.complete(false)
            }
        }catch (exception: Exception) {
            callback.complete(false)
        }
        return callback.await()
    }

    private const val TAG = "EventsApi"
}

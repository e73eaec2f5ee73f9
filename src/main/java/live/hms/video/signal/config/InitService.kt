package live.hms.video.signal.config

import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import kotlinx.coroutines.CompletableDeferred
import live.hms.video.error.ErrorFactory
import live.hms.video.observers.OkHttpClientProvider
import live.hms.video.utils.GsonUtils
import live.hms.video.utils.HMSLogger
import live.hms.video.utils.HMSUtils
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

internal object InitService {

    /**
     * Suspends until the HTTP callback settles the deferred. It throws the mapped exception on
     * network failure, a non-200 status or an unparsable body.
     */
    suspend fun fetchInitConfig(token: String, region: String = "", url: String = "https://prod-init.example/init"): InitConfig {
        val request = buildRequest(url, token, region)
        val deferred = CompletableDeferred<InitConfig>()
        val httpCallback = InitCallback(deferred = deferred)
        // The call runs asynchronously, so only the callback completes the deferred. This wrapper
        // also records the request for Firebase network metrics.
        FirebasePerfOkHttpClient.enqueue(OkHttpClientProvider.client.newCall(request), httpCallback)
        return deferred.await()
    }

    private fun buildRequest(url: String, token: String, region: String): Request {
        var requestUrl = "$url?user_agent=${HMSUtils.encodedUserAgent}"
        // A blank or whitespace-only region adds no parameter, and a set region is trimmed. For
        // example, " eu " becomes "&region=eu".
        if (region.trim().isNotEmpty()) {
            requestUrl = "$requestUrl&region=${region.trim()}"
        }

        val request = Request.Builder()
            .url(requestUrl)
            .addHeader("Authorization", "Bearer $token")
            .addHeader("Accept-Type", "application/json")
            .build()
        // Only the URL is logged so that the bearer token stays out of the logs
        HMSLogger.d("InitService", "makeInitRequest: request=$requestUrl")
        return request
    }

    private class InitCallback(private val deferred: CompletableDeferred<InitConfig>) : Callback {

        override fun onFailure(call: Call, e: IOException) {
            HMSLogger.e("InitService", "fetchInitConfig: ${e.message}", e)
            val hmsException = ErrorFactory.InitApiErrors.INIT_API_UNREACHABLE(
                ErrorFactory.Action.INIT,
                e.message ?: "",
                e
            )
            deferred.completeExceptionally(hmsException)
        }

        override fun onResponse(call: Call, response: Response) {
            HMSLogger.d("InitService", "fetchInitConfig: response=$response")
            // Only exactly 200 counts as success. Other 2xx codes are mapped to errors through
            // fromCode.
            if (response.code != 200) {
                val exception = ErrorFactory.InitApiErrors.fromCode(
                    response.code,
                    ErrorFactory.Action.INIT,
                    "Received ${response.message}"
                )
                deferred.completeExceptionally(exception)
                response.close()
                return
            }

            // A missing body is read as empty text. The body is read only once, and the same text
            // is reused in the parsing error. A connection lost while reading it is a network
            // failure.
            val bodyStr = try { response.body?.string() ?: "" } catch (e: IOException) { return onFailure(call, e) }
            try {
                // An empty body parses to null, which fails here as unparsable.
                val initConfig: InitConfig = GsonUtils.gson.fromJson(bodyStr, InitConfig::class.java)
                HMSLogger.d("InitService", "fetchInitConfig: config=$initConfig")
                deferred.complete(initConfig)
            } catch (e: Exception) {
                // The raw body is kept in the exception so that unparsable responses can be
                // diagnosed.
                val hmsException = ErrorFactory.ParsingErrors.INIT_API_PARSING_ERROR_2000(
                    ErrorFactory.Action.INIT,
                    bodyStr,
                    e.message ?: "",
                    e
                )
                HMSLogger.e("InitService", "fetchInitConfig: ${hmsException.message}", hmsException)
                deferred.completeExceptionally(hmsException)
            }
        }
    }
}

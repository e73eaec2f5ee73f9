/*
 * Holds one shared OkHttpClient, built when the object is first accessed, and opens web sockets on
 * it. TLS uses the platform's default trust managers. Every socket shares this client's timeouts,
 * retry setting and ping interval.
 */
package live.hms.video.observers

import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener

internal object OkHttpClientProvider {

    // Platform default trust managers
    private val trustManagers: Array<TrustManager> =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(null as KeyStore?) }
            .trustManagers

    /**
     * trustManagers is declared above client, so it is already set when buildClient runs during
     * object initialization.
     */
    val client: OkHttpClient = buildClient()

     private fun buildClient(): OkHttpClient {
        val sslContext = SSLContext.getInstance("SSL").apply {
            init(null, trustManagers, SecureRandom())
        }

         return OkHttpClient.Builder().apply {
             retryOnConnectionFailure(true)
             // On web sockets, OkHttp sends a ping every 12 seconds and fails the socket if no
             // pong arrives in time.
             pingInterval(12, TimeUnit.SECONDS)
             followRedirects(true)
             followSslRedirects(true)
             connectTimeout(11, TimeUnit.SECONDS)
             readTimeout(11, TimeUnit.SECONDS)
             writeTimeout(11, TimeUnit.SECONDS)
             // The cast throws ClassCastException if the first default trust manager is not an
             // X509TrustManager.
             sslSocketFactory(sslContext.socketFactory, trustManagers[0] as X509TrustManager)
         }.build()
    }

    fun createWebSocket(uri: String, listener: WebSocketListener): WebSocket {
        // url throws IllegalArgumentException for a malformed URI, and it accepts the ws and wss
        // schemes.
        val request = Request.Builder().url(uri).build()
        return client.newWebSocket(request, listener)
    }
}

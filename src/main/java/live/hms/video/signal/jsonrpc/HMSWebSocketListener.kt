/*
 * Passes every WebSocket callback to the OkHttp base listener first, then logs it under one tag;
 * subclasses that override a callback should call super to keep the logging.
 */
package live.hms.video.signal.jsonrpc

import live.hms.video.utils.HMSLogger
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * This open class focuses only on the passive [WebSocketListener] operations and logs them.
 */
open class HMSWebSocketListener : WebSocketListener() {

    override fun onOpen(webSocket: WebSocket, response: Response) {
        super.onOpen(webSocket, response)
        HMSLogger.d(TAG, "onOpen response=$response")
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        super.onMessage(webSocket, text)
        // Logs the whole message text at verbose level, prefixed by its length in characters.
        HMSLogger.verbose(TAG, "onMessage [size=${text.length}] text=$text")
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        super.onClosing(webSocket, code, reason)
        HMSLogger.d(TAG, "onClosing code=$code, reason=$reason")
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        super.onClosed(webSocket, code, reason)
        HMSLogger.d(TAG, "onClose code=$code, reason=$reason")
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        super.onFailure(webSocket, t, response)
        // Only the throwable's message is logged, as a warning; the stack trace and the possibly
        // null response are not.
        HMSLogger.w(TAG, "onFailure message=${t.message}")
    }

    companion object {
        private const val TAG = "HMSWebSocketListener"
    }
}

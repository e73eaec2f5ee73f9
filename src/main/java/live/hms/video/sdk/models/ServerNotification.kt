/*
 * A server notification: its method name and its params as raw Gson JSON.
 */
package live.hms.video.sdk.models

import com.google.gson.JsonObject

data class ServerNotification(val method: String, val params: JsonObject)

/*
 * Turns any value into a JSON string or a JSON object tree using the shared Gson instance.
 */
package live.hms.video.utils

import com.google.gson.JsonObject

internal fun <T> T.toJson(): String {
    return live.hms.video.utils.GsonUtils.gson.toJson(this)
}

internal fun <T> T.toJsonTree(): JsonObject = live.hms.video.utils.GsonUtils.gson.toJsonTree(this).asJsonObject

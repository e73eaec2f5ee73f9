/*
 * Holds one Gson instance with default settings, shared by the JSON helpers and token parsing.
 */
package live.hms.video.utils

import com.google.gson.Gson
import com.google.gson.GsonBuilder

internal object GsonUtils {
    val gson: Gson = GsonBuilder().create()
}

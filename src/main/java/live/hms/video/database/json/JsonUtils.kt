package live.hms.video.database.json

import com.google.gson.reflect.TypeToken
import live.hms.video.utils.GsonUtils

class JsonUtils {
    companion object {
        @JvmStatic
        fun toJson(value : HashMap<String, Any>) = mapToJson(value)
        @JvmStatic
        fun fromJson(value : String) = jsonToMap(value)

        private fun mapToJson(value : HashMap<String, Any>): String = GsonUtils.gson.toJson(value)


        /**
         * Gson fills an untyped map, so JSON numbers come back as Double. fromJson(toJson(m))
         * can therefore differ in value types from m.
         */
        private fun jsonToMap(value : String) = GsonUtils
            .gson
            .fromJson(value, object : TypeToken<HashMap<String,Any>>() {}.type) as HashMap<String,Any>
    }
}

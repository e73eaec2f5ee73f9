package live.hms.video.database.json

import com.google.gson.reflect.TypeToken
import live.hms.video.utils.GsonUtils

class JsonUtils {
    companion object {
        @JvmStatic
        fun toJson2(value : HashMap<String, Any>) = toJson3(value)
        @JvmStatic
        fun fromJson2(value : String) = fromJson3(value)

        private fun toJson3(value : HashMap<String, Any>): String = GsonUtils.gson.toJson(value)


        /**
         * Gson fills an untyped map, so JSON numbers come back as Double. fromJson2(toJson2(m))
         * can therefore differ in value types from m.
         */
        private fun fromJson3(value : String) = GsonUtils
            .gson
            .fromJson(value, object : TypeToken<HashMap<String,Any>>() {}.type) as HashMap<String,Any>
    }
}

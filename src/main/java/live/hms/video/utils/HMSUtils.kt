/*
 * Collects device helpers: a client identifier string and its URL-encoded form, the device's
 * Android ID, the display rotation in degrees, a hash key for analytics events and a
 * rotation-change test.
 */
package live.hms.video.utils

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.view.Surface
import android.view.WindowManager
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import kotlin.math.abs
import kotlin.math.absoluteValue
import live.hms.video.analytics.AnalyticsEvent

object HMSUtils {
    /**
     * This must stay above encodedUserAgent, because encodeUserAgent reads it during object
     * initialization.
     */
    val userAgent = buildUserAgent()
    val encodedUserAgent = encodeUserAgent()

    private fun encodeUserAgent(): String {
        return try {
            URLEncoder.encode(userAgent, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            // If UTF-8 encoding is not available, the fallback only swaps spaces for underscores.
            userAgent.replace(" ", "_")
        }
    }

    /**
     * If the lookup gives null, toString turns it into the text "null".
     */
    @SuppressLint("HardwareIds")
    fun getAndroidId(context: Context) = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).toString()

    fun getDisplayRotation(context: Context): Int {
        // A missing window manager or an unknown rotation value gives 0.
        return when ((context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.defaultDisplay?.rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
    }

    /**
     * The key is the absolute hash of the timestamp followed by the name, in decimal, so two
     * events with the same timestamp and name get the same key.
     */
    fun getEventKey(event: AnalyticsEvent): String = "${event.timestamp}${event.name}".hashCode().absoluteValue.toString()

    fun buildUserAgent(): String {
        val model = Build.MODEL
        val modelWithoutSpaces = model.replace(" ", "_")
        // For a model "Model X" on SDK 30 this gives "hmsClient/2.4.1 Android/30 (Model_X)".
        return ("hmsClient/2.4.1" + " Android/" + Build.VERSION.SDK_INT + " (" + modelWithoutSpaces + ")").also { HMSLogger.d("HMSUtils", "getUserAgent: $it") }
    }

    /**
     * @return false if the rotation and new rotation is 180 and there by the orientation hasn't changed wrt rendering change.
     */
    fun isOrientationChanged(rotation: Int, newRotation: Int): Boolean {
        // For example, 0 to 90 gives true, and 90 to 270 differs by 180, so it gives false.
        return rotation != newRotation && abs(rotation - newRotation) != 180
    }
}

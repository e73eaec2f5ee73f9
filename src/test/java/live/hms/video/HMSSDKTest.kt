/*
 * Checks the logging setup an HMSSDK performs when it is built. The log settings given to the
 * constructor switch the static HMSLogger flag, the WebRTC log level comes from the log-level
 * argument, the log directory is created and an alarm is scheduled. A later Builder-made SDK then
 * rewrites the same static flag.
 */
package live.hms.video

import android.app.AlarmManager
import android.content.Context
import live.hms.video.delegate.HMSSDK
import live.hms.video.media.settings.HMSLogSettings
import live.hms.video.media.settings.HMSSettings
import live.hms.video.sdk.models.enums.HMSAnalyticsEventLevel
import live.hms.video.utils.HMSLogger
import live.hms.video.utils.LogUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HMSSDKTest {
    private val context: Context = testContext()

    @Test
    fun buildSetsUpLoggingAndTheLogAlarm() {
        HMSSDK(
            HMSSettings.Builder().build(), HMSAnalyticsEventLevel.INFO, HMSLogger.LogLevel.WARN, true, context,
            HMSLogSettings(isEnabled = false, isInteractiveAlarm = true, alarmDelayMillis = 60_000)
        )
        assertFalse(HMSLogger.logEnabled)
        assertEquals(HMSLogger.LogLevel.WARN, HMSLogger.webRtcLogLevel)
        assertTrue(LogUtils.logDir!!.isDirectory)
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        assertNotNull(alarms.nextScheduledAlarm)

        // HMSLogger.logEnabled is global, so this second SDK's Builder defaults replace the first
        // one's isEnabled = false.
        HMSSDK.Builder(context).build()
        assertTrue(HMSLogger.logEnabled)
    }
}

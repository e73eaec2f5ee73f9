/*
 * Sets a one-time AlarmManager alarm that calls LogUtils.rotate on the main thread after
 * delayMillis.
 */
package live.hms.video.services

import android.app.AlarmManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import live.hms.video.utils.LogUtils

/**
 * Schedules the alarm that rotates the SDK's log files after the given delay.
 */
class LogAlarmManager {
    fun scheduleAlarm(context: Context, delayMillis: Long) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // ELAPSED_REALTIME does not wake the device, so a sleeping device rotates late; a listener
        // alarm like this one is dropped if the process dies.
        alarmManager.set(
            AlarmManager.ELAPSED_REALTIME,
            SystemClock.elapsedRealtime() + delayMillis,
            "hms-log-rotate",
            { LogUtils.rotate() },
            Handler(Looper.getMainLooper())
        )
    }
}

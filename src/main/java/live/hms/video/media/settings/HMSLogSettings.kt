/*
 * Logging switches. The alarm delay defaults to one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
 */
package live.hms.video.media.settings

/**
 * Logging on or off, and whether an alarm rotates the log files after alarmDelayMillis.
 */
class HMSLogSettings(
    val isEnabled: Boolean = true,
    val isInteractiveAlarm: Boolean = false,
    private val alarmDelayMillis: Long = 24 * 60 * 60 * 1000L,
) {
    /**
     * Exposes the private delay as a read-only getter.
     */
    fun getAlarmDelayMillis() = alarmDelayMillis
}

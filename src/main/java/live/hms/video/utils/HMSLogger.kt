/*
 * Sends SDK messages to Android logcat by level, but only while logEnabled is true. WebRTC's
 * native log lines pass a separate threshold first. The long-named methods only forward to the
 * one-letter ones, and every path ends in the private log. logToFile skips logEnabled and goes
 * straight to LogUtils.append, which writes nothing until LogUtils is initialized.
 */
package live.hms.video.utils

import android.util.Log
import org.webrtc.Logging

/**
 * The SDK's logger: writes to logcat while enabled, and statistics to their log file.
 */
object HMSLogger {

    enum class LogLevel { VERBOSE, DEBUG, INFO, WARN, ERROR, OFF }

    enum class LogFiles(val fileName: String) { STATISTICS("stats.log") }

    var logEnabled = true

    var webRtcLogLevel = getDefaultWebrtcLogLevel()
        private set

    fun getDefaultWebrtcLogLevel() = LogLevel.OFF

    fun setWebRtcLogLevel(level: LogLevel) {
        webRtcLogLevel = level
    }

    fun webRtcLog(severity: Logging.Severity, tag: String, msg: String) {
        val level = when (severity) {
            Logging.Severity.LS_VERBOSE -> LogLevel.VERBOSE
            Logging.Severity.LS_INFO -> LogLevel.INFO
            Logging.Severity.LS_WARNING -> LogLevel.WARN
            Logging.Severity.LS_ERROR -> LogLevel.ERROR
            else -> LogLevel.OFF
        }
        // After setWebRtcLogLevel(WARN), LS_WARNING maps to WARN, which is not below WARN, and is
        // logged, while LS_INFO maps to INFO and is dropped. Severities without a mapping become
        // OFF and are never logged.
        if (level != LogLevel.OFF && level >= webRtcLogLevel) log(level, tag, msg, null)
    }

    fun logToFile(file: LogFiles, tag: String, msg: Any) = LogUtils.append(file.fileName, "$tag: $msg")

    fun v(tag: String, msg: String) = log(LogLevel.VERBOSE, tag, msg, null)
    fun d(tag: String, msg: String) = log(LogLevel.DEBUG, tag, msg, null)
    fun i(tag: String, msg: String) = log(LogLevel.INFO, tag, msg, null)
    fun w(tag: String, msg: String, t: Throwable? = null) = log(LogLevel.WARN, tag, msg, t)
    fun e(tag: String, msg: String, t: Throwable? = null) = log(LogLevel.ERROR, tag, msg, t)
    fun verbose(tag: String, msg: String) = v(tag, msg)
    fun debug(tag: String, msg: String) = d(tag, msg)
    fun info(tag: String, msg: String) = i(tag, msg)
    fun warn(tag: String, msg: String, t: Throwable? = null) = w(tag, msg, t)
    fun error(tag: String, msg: String, t: Throwable? = null) = e(tag, msg, t)

    private fun log(level: LogLevel, tag: String, msg: String, t: Throwable?) {
        if (!logEnabled) return
        // Only ERROR reaches the else branch, because webRtcLog filters out OFF and the other
        // callers pass fixed levels.
        when (level) {
            LogLevel.VERBOSE -> Log.v(tag, msg, t)
            LogLevel.DEBUG -> Log.d(tag, msg, t)
            LogLevel.INFO -> Log.i(tag, msg, t)
            LogLevel.WARN -> Log.w(tag, msg, t)
            else -> Log.e(tag, msg, t)
        }
    }
}

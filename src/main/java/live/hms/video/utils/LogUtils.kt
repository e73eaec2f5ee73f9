/*
 * Keeps log files in a hms-logs folder under the app's files directory. Until initialize runs,
 * logDir is null and both append and rotate silently do nothing.
 */
package live.hms.video.utils

import android.content.Context
import java.io.File

/**
 * The SDK's log files, kept in the app's files folder once initialized.
 */
object LogUtils {
    var logDir: File? = null
        private set

    fun initialize(context: Context) {
        logDir = File(context.filesDir, "hms-logs").apply { mkdirs() }
    }

    @Synchronized
    fun append(fileName: String, line: String) {
        // Each line is prefixed with the wall-clock time in milliseconds. @Synchronized keeps
        // appends from different threads from interleaving within one line.
        logDir?.let { File(it, fileName).appendText("${System.currentTimeMillis()} $line\n") }
    }

    /** Starts each log file afresh, keeping the last one as `<name>.old`. */
    @Synchronized
    fun rotate() {
        logDir?.listFiles { f -> f.name.endsWith(".log") }?.forEach { it.renameTo(File(it.path + ".old")) }
    }
}

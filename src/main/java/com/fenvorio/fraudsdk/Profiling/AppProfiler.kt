/*
 * Samples memory on a timer held in the companion object, appending to one shared MEM_DUMP_OUTPUT.
 * start() records the start time and installation id, then schedules a task that adds available
 * system memory and remaining heap headroom to the output vectors. stop() cancels the timer, sets
 * the elapsed time and returns the shared output. A repeated start() replaces the timer and output
 * with fresh ones. Errors are printed and swallowed, and a failed reading is appended as null.
 */
package com.fenvorio.fraudsdk.Profiling

import android.app.ActivityManager
import android.content.Context
import java.util.Timer
import java.util.TimerTask

class AppProfiler {

    companion object {
        private var timerTaskObj:TimerTask? = null
        private var timerObj: Timer = Timer()
        internal var output: MEM_DUMP_OUTPUT = MEM_DUMP_OUTPUT()

        internal fun getCurrentHeap(): Long? {
            try {
                val runtime: Runtime = Runtime.getRuntime()
                // Headroom is the maximum heap minus the bytes in use; for example, max 256 MB,
                // total 64 MB and free 16 MB give 48 MB used and a result of 208 MB.
                val usedMem: Long = (runtime.totalMemory() - runtime.freeMemory())
                return runtime.maxMemory() - usedMem
            } catch (e: Exception) {
                println(e.toString())
            }
            return null
        }

        // available system memory in GiB
        internal fun getMemoryUsage(context: Context): Double? {
            try {
                val memInfo: ActivityManager.MemoryInfo = ActivityManager.MemoryInfo()
                val actManager: ActivityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                actManager.getMemoryInfo(memInfo)
                // The divisor is 2^30 bytes, so 2147483648 available bytes gives 2.0.
                return memInfo.availMem.toDouble() / 0x40000000L.toDouble()
            } catch (e: Exception) {
                println(e.toString())
            }
            return null
        }

        fun start(context: Context, installationId: String?) {
            try {

                // Only a previous start() sets timerTaskObj; a cancelled Timer cannot schedule
                // again, so it is replaced along with the output.
                if (timerTaskObj != null) {
                    timerObj.cancel()
                    timerObj = Timer()
                    output = MEM_DUMP_OUTPUT()
                }

                output.startTime = System.currentTimeMillis()
                output.installationId = installationId
                timerTaskObj =  object : TimerTask()
                {
                    override fun run(){
                        output.memUsageVector?.add(getMemoryUsage(context))
                        output.heapUsageVector?.add(getCurrentHeap())
                    }
                }
                // Fixed-delay schedule: first sample after 10 ms, then every 40 ms, roughly 25
                // samples per second until stop().
                timerObj.schedule((timerTaskObj as TimerTask), 10L, 40L)
            }
            catch(e: Exception){
                println(e.toString())
            }
        }

        fun stop(): MEM_DUMP_OUTPUT {
            try
            {
                timerObj.cancel()
                // Elapsed milliseconds since the most recent start().
                output.maxDuration = System.currentTimeMillis() - output.startTime
                return output
            }
            catch(e: Exception){
                println(e.toString())
            }
            return MEM_DUMP_OUTPUT()
        }
    }
}

package com.fenvorio.fraudsdk.Profiling

import androidx.annotation.Keep
import java.util.Vector

/**
 * Profiler result: available memory samples in GiB, heap headroom in bytes, start time, elapsed
 * milliseconds and installation id.
 */
@Keep
data class MEM_DUMP_OUTPUT(var memUsageVector: Vector<Double>? = Vector<Double>(),
                           var heapUsageVector : Vector<Long>? = Vector<Long>(),
                           var startTime :Long = 0L,
                           var maxDuration : Long = 0L,
                           var installationId: String? = null)

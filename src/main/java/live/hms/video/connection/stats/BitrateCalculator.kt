package live.hms.video.connection.stats

import java.math.BigInteger

import live.hms.video.stats.LocalTrackStats

internal class BitrateCalculator {
    // id:->old_value
    private val previousStats = hashMapOf<String, Pair<Double?, BigInteger?>>()
    /**
     * Returns kbps since this track's previous sample. Returns -1.0 on a track's first sample or
     * when the remote timestamp has not moved, and 0.0 when the track id or remote timestamp is
     * null.
     */
    fun calculateBitrate(stat: LocalTrackStats): Double {
        return stat.run {
            trackIdentifier?.let { ti ->
                remoteTimestamp?.let { _newTs ->
                    val prevs = previousStats[ti]
                    val prevBytes = prevs?.second
                    val prevTs = prevs?.first
                    val newTs = _newTs
                    val newBytes = bytesTransported

                    val bitrate = if (prevBytes == null
                        || prevTs == null
                        || newBytes == null
                        || newTs == null
                        || newTs == prevTs
                    ) {
                        -1.0
                    } else {
                        // Example: 125,000 bytes more after 1 s of elapsed time gives 1000 kbps.
                        val deltaT = (newTs - prevTs) / 1_000_000 // microseconds to seconds
                        val deltaB = newBytes.toFloat() - prevBytes.toFloat()
                        val eightKbps =
                            deltaB * 0.008f // getting kilobits from bytes, 8 bits = 1 byte, 1000 bits = 1 kb
                        val kbps = eightKbps / deltaT
                        kbps
                    }
                    // Stored on every call, so each sample is measured against the one just before
                    // it.
                    previousStats[ti] = Pair(newTs, newBytes)

                    // returning the calculated bitrate
                    bitrate
                }
            }

        } ?: 0.0
    }
}

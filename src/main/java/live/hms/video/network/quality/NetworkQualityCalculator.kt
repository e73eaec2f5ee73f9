package live.hms.video.network.quality

internal class NetworkQualityCalculator {

    /**
     * Maps the packet loss rate to a quality score from 1 to 5.
     */

    fun calculateQuality(total: Long, lost: Long): Int {

        // With no packets counted, the loss rate is undefined, so the network is reported as
        // excellent.
        if (total == 0L) {
            return 5 // Gracefully handling divide by zero
        }

        // This is a percentage, not a fraction. For example, 1 lost of 10,000 gives 0.01, which
        // already falls to a score of 4.
        val lossRate = lost * 100.0 / total

        return when {
            lossRate < 0.01 -> 5 //Excellent
            lossRate < 0.04 -> 4 //Good
            lossRate < 0.1 -> 3 //Optimal
            lossRate < 1 -> 2 //Poor
            else -> 1 // Very bad
        }
    }

}

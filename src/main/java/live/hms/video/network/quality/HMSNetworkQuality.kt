package live.hms.video.network.quality

/**
 * Carries only the downlink score, where a higher value means a better network.
 */
data class HMSNetworkQuality(
  /**
   * 5 - Excellent
   * 4 - Good
   * 3 - Average
   * 2 - Poor
   * 1 - Very bad
   * range - 1 to 5
   */
    val downlinkQuality: Int,
)

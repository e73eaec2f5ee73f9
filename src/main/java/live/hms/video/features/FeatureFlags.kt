package live.hms.video.features

// Holds the feature names that are enabled; checks are plain set lookups.
internal class FeatureFlags(private val flags: Set<String>) {
  /**
   * Exact, case-sensitive name match; names absent from the set return false.
   */
  public fun supports(flag: Feature) = flags.contains(flag.name)
}

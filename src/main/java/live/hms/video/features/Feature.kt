package live.hms.video.features

// Features whose support is checked against the enabled feature flags by name.
internal sealed class Feature(val name: String) {
    /**
     * This string must match the enabled flag name exactly, including case.
     */
    object SubscribeDegradation : Feature("subscribeDegradation")
}

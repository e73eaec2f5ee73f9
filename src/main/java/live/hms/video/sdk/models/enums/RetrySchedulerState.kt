/*
 * getCurrentState gives the lowercase name, preview or joined, as HMSTransport logs it.
 */
package live.hms.video.sdk.models.enums

/** Whether a connection is made for preview or for a joined room. */
enum class RetrySchedulerState {
    PREVIEW, JOINED;

    fun getCurrentState() = name.lowercase()
}

/*
 * One method, stop, is all a video plugin must offer.
 */
package live.hms.video.plugin.video

/** A running video capture that can be stopped. */
interface VideoPlugin {
    fun stop()
}

/*
 * Local video capture settings, 640x480 at 30 frames per second unless given otherwise.
 */
package live.hms.video.media.settings

data class HMSVideoTrackSettings(val width: Int = 640, val height: Int = 480, val maxFrameRate: Int = 30)

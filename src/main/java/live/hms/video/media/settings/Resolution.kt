/*
 * A plain width and height pair; nothing here validates or orders them.
 */
package live.hms.video.media.settings

data class Resolution(val width: Int, val height: Int)

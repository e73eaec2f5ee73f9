/*
 * A title and message pair for one alert.
 */
package live.hms.video.sdk.models

data class Alert(val title: String, val message: String)

/*
 * Pairs a maximum count of displayable videos with the number currently shown.
 */
package live.hms.video.stats

data class CurrentVideosToDisplay(
    val maxVideosToDisplay: Int,
    val numVideosToDisplay: Int,
    )

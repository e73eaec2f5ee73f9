/*
 * Holds the fields every track shares; source and description can change after creation, mute
 * starts false, and toString leaves out description and stream.
 */
package live.hms.video.media.tracks

/**
 * A track of a peer, as the signalling server describes it: id, kind, source ("regular",
 * "screen", ...), description and the stream it belongs to.
 */
open class HMSTrack(
    val trackId: String,
    val type: HMSTrackType,
    var source: String,
    var description: String,
    val stream: HMSStream,
) {
    var isMute = false

    override fun toString() = "${javaClass.simpleName}(trackId=$trackId, type=$type, source=$source, mute=$isMute)"
}

/** The stream a track is sent in. */
class HMSStream(val id: String)

package live.hms.video.connection.subscribe

/**
 * Told by the subscribe observer when a remote track stops coming in.
 */
interface ConnectionListener {

    fun onRemoteTrackRemoved(trackId: String)
}

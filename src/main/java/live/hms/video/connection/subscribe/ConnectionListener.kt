package live.hms.video.connection.subscribe

/**
 * Declares no members; it only types the listener handed to the subscribe observer.
 */
interface ConnectionListener {


}

package live.hms.video.connection.subscribe

/** A remote track received on the subscribe connection. */
class SubscribeTrack(val trackId: String, val streamId: String)

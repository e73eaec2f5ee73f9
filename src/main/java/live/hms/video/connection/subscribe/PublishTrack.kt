package live.hms.video.connection.subscribe

/** A track a remote peer publishes, as the server describes it. */
class PublishTrack(val trackId: String, val peerId: String)

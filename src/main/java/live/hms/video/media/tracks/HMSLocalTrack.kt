package live.hms.video.media.tracks

import org.webrtc.MediaStreamTrack

/** A track this device captures and publishes. */
abstract class HMSLocalTrack(
    val nativeTrack: MediaStreamTrack,
    type: HMSTrackType,
    source: String,
    stream: HMSStream,
) : HMSTrack(nativeTrack.id(), type, source, "", stream)

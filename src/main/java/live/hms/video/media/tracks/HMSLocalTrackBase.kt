package live.hms.video.media.tracks

import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/** A local video track fed by a video source. */
abstract class HMSLocalTrackBase(nativeTrack: VideoTrack, val videoSource: VideoSource, source: String, stream: HMSStream) :
    HMSLocalTrack(nativeTrack, HMSTrackType.VIDEO, source, stream)

package live.hms.video.observers

import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.HardwareVideoEncoderFactory

/**
 * The shared context and both flags are passed unchanged to the DefaultVideoEncoderFactory constructor.
 */
class HMSVideoEncoderFactory(sharedContext: EglBase.Context, enableIntelVp8Encoder: Boolean, enableH264HighProfile: Boolean)
    : DefaultVideoEncoderFactory(sharedContext, enableIntelVp8Encoder, enableH264HighProfile) {

    // The instance created here is not kept
    init {
        HardwareVideoEncoderFactory(sharedContext, enableIntelVp8Encoder, enableH264HighProfile)
    }

}

package live.hms.video.observers

import org.webrtc.k0
import org.webrtc.m0
import org.webrtc.x0

/**
 * The shared context and both flags are passed unchanged to the k0 constructor.
 */
class HMSVideoEncoderFactory(sharedContext: m0.b_2, enableIntelVp8Encoder: Boolean, enableH264HighProfile: Boolean)
    : k0(sharedContext, enableIntelVp8Encoder, enableH264HighProfile) {

    // The instance created here is not kept
    init {
        x0(sharedContext, enableIntelVp8Encoder, enableH264HighProfile)
    }

}

/*
 * Builds WebRTC MediaConstraints for offers and for audio processing. Each call returns a new
 * object, so a caller can change its result without affecting any other caller. Pairs are added
 * either as mandatory entries or as optional ones that WebRTC may ignore.
 */
package live.hms.video.observers

import org.webrtc.MediaConstraints

internal object MediaConstraintsFactory {
    private fun createConstraint(name: String, value: String): MediaConstraints.KeyValuePair =
        MediaConstraints.KeyValuePair(name, value)

    fun createIceRestartConstraints(): MediaConstraints {
        val constraints = MediaConstraints()
        constraints.mandatory.add(createConstraint("OfferToReceiveAudio", "false"))
        constraints.mandatory.add(createConstraint("OfferToReceiveVideo", "false"))
        // Together with both receive flags set to false, this asks for fresh ICE credentials in
        // the next offer without offering to receive media.
        constraints.mandatory.add(createConstraint("IceRestart", "true"))
        return constraints
    }

    fun createAudioProcessingConstraints(): MediaConstraints {
        val constraints = MediaConstraints()
        constraints.optional.add(createConstraint("googNoiseSuppression", "true"))
        constraints.optional.add(createConstraint("googEchoCancellation", "true"))
        return constraints
    }

    fun createNoMediaConstraints(): MediaConstraints {
        val constraints = MediaConstraints()
        constraints.mandatory.add(createConstraint("OfferToReceiveAudio", "false"))
        constraints.mandatory.add(createConstraint("OfferToReceiveVideo", "false"))
        return constraints
    }

    /**
     * Produces the same pairs as createNoMediaConstraints.
     */
    fun createNoMediaOfferConstraints(): MediaConstraints {
        val constraints = MediaConstraints()
        constraints.mandatory.add(createConstraint("OfferToReceiveAudio", "false"))
        constraints.mandatory.add(createConstraint("OfferToReceiveVideo", "false"))
        return constraints
    }
}

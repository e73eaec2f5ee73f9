package live.hms.video.network.quality

import live.hms.video.sdk.models.HMSPeerModel

/**
 * A single-method interface, so a Kotlin lambda can be passed wherever this listener is expected.
 */
fun interface NetworkQualityListener {
    /**
     * @param quality - Represents the quality of the network.
     * @param peer - the peer this quality belongs to.
     */
    fun onNetworkQualityChanged(quality: HMSNetworkQuality, peer: HMSPeerModel)
}

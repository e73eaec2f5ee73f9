package live.hms.video.delegate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import live.hms.video.network.quality.NetworkQuality
import live.hms.video.sdk.models.enums.HMSPeerUpdate

internal suspend fun SDKDelegate.preview(scope: CoroutineScope) {
    // Send out a manual network quality update for the local peer
    delay(3000)
    sdkStore.getLocalPeer()?.let {
        it.setNetworkQuality(NetworkQuality(-1))
        // The listener is read inside the launched coroutine and skipped if null.
        scope.launch(Dispatchers.c()) {
            listener?.onPeerUpdate(HMSPeerUpdate.NETWORK_QUALITY_UPDATED, it)
        }
    }
}

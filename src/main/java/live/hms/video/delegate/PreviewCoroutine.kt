package live.hms.video.delegate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import live.hms.video.network.quality.HMSNetworkQuality
import live.hms.video.sdk.models.enums.HMSPeerUpdate

internal suspend fun SDKDelegate.preview(scope: CoroutineScope) {
    // Send out a manual network quality update for the local peer
    delay(3000)
    sdkStore.getLocalHmsPeer()?.let {
        it.setNetworkQuality(HMSNetworkQuality(-1))
        // The listener is read inside the launched coroutine and skipped if null.
        scope.launch(Dispatchers.Main) {
            previewListener?.onPeerUpdate(HMSPeerUpdate.NETWORK_QUALITY_UPDATED, it)
        }
    }
}

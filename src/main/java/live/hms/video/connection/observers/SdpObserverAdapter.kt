package live.hms.video.connection.observers

import live.hms.video.connection.models.HMSConnectionRole

import org.webrtc.SdpObserver

/**
 * Open base SdpObserver; subclasses are built with the connection role.
 */
open class SdpObserverAdapter(role: HMSConnectionRole): SdpObserver {
}

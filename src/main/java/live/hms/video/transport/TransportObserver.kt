/*
 * Extends ConnectionListener, so one implementation receives both the connection callbacks and
 * these transport ones. A state change may carry a null error, while onFailure always gets one.
 */
package live.hms.video.transport

import com.google.gson.JsonObject
import live.hms.video.connection.subscribe.ConnectionListener
import live.hms.video.error.HMSException
import live.hms.video.media.tracks.HMSLocalTrack
import live.hms.video.transport.models.TransportState

/**
 * What the transport tells the SDK: room notifications, state changes, failures and remote tracks
 * that stop.
 */
internal interface TransportObserver : ConnectionListener {
    fun onMessage(message: JsonObject)
    fun onStateChanged(state: TransportState, error: HMSException?)
    fun onFailure(error: HMSException)
    fun onStopScreenshare()
    fun onTrackMuteChange(track: HMSLocalTrack)
}

package live.hms.video.signal.config

import com.google.gson.annotations.SerializedName

/** The ICE servers the peer connections use. */
data class RtcConfiguration(@SerializedName("ice_servers") val iceServers: List<IceServer>?)

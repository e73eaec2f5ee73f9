/*
 * Recording kinds, serialized by Gson as sfu, browser and hls.
 */
package live.hms.video.sdk.models

import com.google.gson.annotations.SerializedName

enum class RecordingType { @SerializedName("sfu") SFU, @SerializedName("browser") BROWSER, @SerializedName("hls") HLS }

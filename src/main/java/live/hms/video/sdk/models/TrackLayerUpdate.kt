/*
 * Holds a Gson-read report for one track that names the layer it should receive and the layer it
 * currently receives, and exposes only the current one, as an HMSSimulcastLayer. Equality, hashing
 * and the string form all use the three private fields.
 */
package live.hms.video.sdk.models

import com.google.gson.annotations.SerializedName
import live.hms.video.media.settings.HMSSimulcastLayer

class TrackLayerUpdate {


    @SerializedName("expected_layer")
    private lateinit var expectedLayer: Layer

    @SerializedName("current_layer")
    private lateinit var currentLayer: Layer

    @SerializedName("track_id")
    private lateinit var trackId: String


    /**
     * Maps each Layer case to the matching HMSSimulcastLayer; with no else branch, this when must
     * name every case to compile.
     */
    private fun toSimulcastLayer(layer: Layer): HMSSimulcastLayer {
        return when (layer) {
            Layer.none -> HMSSimulcastLayer.NONE
            Layer.low -> HMSSimulcastLayer.LOW
            Layer.medium -> HMSSimulcastLayer.MEDIUM
            Layer.high -> HMSSimulcastLayer.HIGH
        }
    }

    val currentSimulcastLayer: HMSSimulcastLayer
        get() = toSimulcastLayer(currentLayer)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TrackLayerUpdate) return false

        if (expectedLayer != other.expectedLayer) return false
        if (currentLayer != other.currentLayer) return false
        if (trackId != other.trackId) return false

        return true
    }

    /**
     * Reads all three lateinit fields, so it needs an instance whose fields Gson has already set.
     */
    override fun hashCode(): Int {
        var result = expectedLayer.hashCode()
        result = 31 * result + currentLayer.hashCode()
        result = 31 * result + trackId.hashCode()
        return result
    }

    override fun toString(): String {
        return "TrackForLayerUpdate(expectedLayer=$expectedLayer, currentLayer=$currentLayer, trackId=$trackId)"
    }


}

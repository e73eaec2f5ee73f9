package live.hms.video.signal.model

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import live.hms.video.signal.HMSSignalMethod
import live.hms.video.utils.toJson
import live.hms.video.utils.toJsonTree

data class JsonRpcRequest(
    @SerializedName("id")
    val id: String,
    @SerializedName("method")
    val method: String,
    @SerializedName("params")
    val params: SignalMessage
) {
    /**
     * [2.0] is a must for a JsonRpcRequest
     */
    @SerializedName("jsonrpc")
    private val jsonrpc = "2.0"

    /**
     * Builds the JSON by hand in a fixed order: the id (if not blank), the method,
     * then the params, then the jsonrpc version.
     */
    fun toJsonString(): String {
        val json = JsonObject()
        // A blank id is omitted, which makes the message a JSON-RPC 2.0 notification with no id.
        if (id.isNotBlank()) {
            json.addProperty("id", id)
        }
        json.addProperty("method", method)
        json.add("params", params.toJsonTree())
        // This version string duplicates the private field's value, so the two must stay equal.
        json.addProperty("jsonrpc", "2.0")
        return json.toJson()
    }

    /**
     * The id is empty here, so toJsonString leaves it out.
     */
    constructor(hmsSignalMethod: HMSSignalMethod, signalMessage: SignalMessage): this(
        "",
        hmsSignalMethod.toString(),
        signalMessage
    )

    constructor(id: String, hmsSignalMethod: HMSSignalMethod, signalMessage: SignalMessage) : this(
        id,
        hmsSignalMethod.toString(),
        signalMessage
    )
}

/*
 * Room entity for one analytics event row, also serialised by Gson under the same field names;
 * every field has a default, so a no-argument instance is possible.
 */
package live.hms.video.database.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import com.google.gson.annotations.SerializedName

/**
 * A row is identified by six columns together, so inserting an event equal in all six to an
 * existing row conflicts. Payload, peer_id and token are not part of the key.
 */
@Entity(
    tableName = "event_table",
    primaryKeys = ["timestamp", "event_id", "device_id", "session_id", "event", "agent"],
    indices = [
        Index("device_id")
    ]
)
/**
 * Fields are mutable vars, so a row can be edited in place and passed to update.
 */
data class AnalyticsEntityModel(
    @ColumnInfo(name = "timestamp")
    @SerializedName("timestamp")
    var timestamp : Long = 0,
    @SerializedName("event_id")
    @ColumnInfo(name = "event_id")
    var eventId : String = "",
    @SerializedName("device_id")
    @ColumnInfo(name = "device_id")
    var deviceId : String = "",
    @SerializedName("agent")
    @ColumnInfo(name = "agent")
    var agent : String = "",
    @SerializedName("payload")
    @ColumnInfo(name = "payload")
    var payload : HashMap<String, Any> = HashMap(),
    @SerializedName("event")
    @ColumnInfo(name = "event")
    var eventName : String = "",
    @SerializedName("session_id")
    @ColumnInfo(name = "session_id")
    var sessionId : String = "",
    @SerializedName("peer_id")
    @ColumnInfo(name = "peer_id")
    var peerId : String = "",
    @SerializedName("token")
    @ColumnInfo(name = "token")
    var token : String = ""
)

package live.hms.video.connection.models

/** How the local peer joins: its name, its metadata and whether the server degrades subscriptions. */
data class ConnectionConfig(val name: String, val metadata: String, val serverSubDegrade: Boolean)

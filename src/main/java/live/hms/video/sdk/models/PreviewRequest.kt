package live.hms.video.sdk.models

/**
 * What preview and join need: the auth token, the name shown to others, custom data and the init
 * endpoint to ask for the room's connection details.
 */
data class PreviewRequest(
    val token: String,
    val name: String,
    val userData: String = "",
    val initEndpoint: String = "https://prod-init.example/init",
)

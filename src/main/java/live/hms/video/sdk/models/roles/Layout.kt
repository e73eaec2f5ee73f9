package live.hms.video.sdk.models.roles

/** How the room's videos are laid out. */
data class Layout(val name: String)

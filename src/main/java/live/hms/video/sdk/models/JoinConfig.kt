/*
 * Holds the four join values behind accessor functions; none is checked, and all are fixed after
 * construction.
 */
package live.hms.video.sdk.models

/** The parts of a join request the transport needs. */
class JoinConfig(
    private val token: String,
    private val endpoint: String,
    private val displayName: String,
    private val metadata: String,
) {
    fun token() = token
    fun endpoint() = endpoint
    fun displayName() = displayName
    fun metadata() = metadata
}

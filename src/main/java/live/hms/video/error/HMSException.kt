/*
 * Carries an SDK failure as a standard Exception, and also exposes its fields as a flat map for
 * analytics and as a readable string.
 */
package live.hms.video.error

/**
 * An SDK error: a numeric code, a short title, the action that failed and a description.
 */
class HMSException(
    val code: Int,
    val title: String,
    val action: String,
    override val message: String,
    val description: String,
    override val cause: Throwable? = null,
) : Exception(message, cause) {

    /**
     * The keys are fixed snake_case names, and the cause is left out of the map.
     */
    fun toAnalyticsProperties(): HashMap<String, Any> = hashMapOf(
        "error_code" to code,
        "error_name" to title,
        "action" to action,
        "error_message" to message,
        "error_description" to description,
    )

    override fun toString() = "HMSException(code=$code, title=$title, action=$action, message=$message, description=$description)"
}

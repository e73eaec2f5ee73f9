package live.hms.video.delegate

/**
 * Failures arrive through HMSExceptionListener; onSuccess carries no result.
 */
internal interface SuccessListener : HMSExceptionListener {
    fun onSuccess()
}

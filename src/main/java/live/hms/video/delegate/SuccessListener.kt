package live.hms.video.delegate

/**
 * Callback contract that reports plain completion through onSuccess, or failure through the
 * inherited exception listener.
 */
interface SuccessListener : HMSExceptionListener {
    fun onSuccess()
}

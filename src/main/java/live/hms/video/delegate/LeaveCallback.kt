/*
 * Finishes leaving the meeting however the earlier step ended: success and failure both launch
 * sdk.leaveMeeting on HMSCoroutineScope.
 */
package live.hms.video.delegate

import kotlinx.coroutines.launch
import live.hms.video.error.HMSException
import live.hms.video.utils.HMSCoroutineScope

class LeaveCallback internal constructor(
    private val sdk: SDKDelegate,
) : SuccessListener {
    override fun onSuccess() {
        HMSCoroutineScope.launch { sdk.leaveMeeting() }
    }

    override fun onFailure(error: HMSException) {
        HMSCoroutineScope.launch { sdk.leaveMeeting() }
    }
}

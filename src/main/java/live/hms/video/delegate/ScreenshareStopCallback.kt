/*
 * Logs at info level whether stopping screenshare from the notification worked; neither outcome
 * triggers any further action.
 */
package live.hms.video.delegate

import live.hms.video.error.HMSException
import live.hms.video.utils.HMSLogger

class ScreenshareStopCallback internal constructor() : SuccessListener {
    override fun onSuccess() {
        HMSLogger.i("SDKDelegate", "Screenshare successfully stopped from notification")
    }

    override fun onFailure(error: HMSException) {
        HMSLogger.i("SDKDelegate", "Screenshare could not be stopped from notification $error")
    }
}

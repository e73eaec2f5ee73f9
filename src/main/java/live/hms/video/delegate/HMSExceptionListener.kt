/*
 * Declares a single callback for reporting an HMSException, which HMSUpdateListener extends.
 */
package live.hms.video.delegate

import live.hms.video.error.HMSException

interface HMSExceptionListener {
    fun onFailure(error: HMSException)
}

/*
 * Data returned to the caller after start, copying ids and work status from stored state.
 */
package com.fenvorio.fraudsdk

import androidx.annotation.Keep

@Keep
data class FD_DATA_RETURN_TYPE(
  var userId: String? = null,
  var installationId: String? = null,
  var appSessionId: String? = null,
  var workManagerStatus: WORKER_MANAGER_STATUS? = null,
  var workManagerError: String? = null
)

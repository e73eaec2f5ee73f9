package com.fenvorio.fraudsdk

import androidx.annotation.Keep

/**
 * One section of FD_DATA_TYPE: the worker's result or its error, and how the worker ended.
 */
@Keep
data class FD_DATA_DETAIL_TYPE<T>(
  var result: T? = null,
  var error: String? = null,
  var workerStatus: WORKER_STATUS? = null
)

/*
 * Error record that ErrorLogger persists and posts as JSON; every field is nullable and defaults
 * to null.
 */
package com.fenvorio.fraudsdk.Logger

import androidx.annotation.Keep

@Keep
data class WORKER_FAILED_DATA_TYPE(var lastCalculatedData: String? = null,
                                   var error : String? = null , var requestId : String? = null , var timestamp : String? = null)

/*
 * Gson-serialized JSON body that HttpRequestHandler.postCpp sends to the server.
 */
package com.fenvorio.fraudsdk.helpers

import androidx.annotation.Keep

@Keep
data class DATA_CPP(
    var releaseVersion: String? = null,
    var brand: String? = null,
    var data: String? = null,

    )

/*
 * Carries a data string with release and SDK versions; @Keep shields it from code shrinking.
 */
package com.fenvorio.fraudsdk.workmanager.workers

import androidx.annotation.Keep

@Keep
data class REUQEST_DATA_STRING_V2(
        var data : String? = null,
        var releaseVersion : String? = null,
        var sdkVersion : String? = null,
)

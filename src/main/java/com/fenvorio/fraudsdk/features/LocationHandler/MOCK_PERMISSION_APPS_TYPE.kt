/*
 * Holds the mock-app scan result: a found flag plus parallel package-name and label lists.
 */
package com.fenvorio.fraudsdk.features.LocationHandler

import androidx.annotation.Keep

@Keep
data class MOCK_PERMISSION_APPS_TYPE(
    var areThereMockPermissionAppsInstalled: Boolean = false,
    var allMockLocationAppPackages: MutableList<String>? = null,
    var allMockLocationApps: MutableList<String>? = null
)

/*
 * Detects signs of location spoofing from two sources: the secure mock-location setting, and a
 * scan of installed applications for other packages that request the mock-location permission. The
 * scan looks up each package's requested permissions and collects matching package names and
 * labels in parallel lists. It returns these lists together with a found flag.
 */
package com.fenvorio.fraudsdk.features.LocationHandler

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.provider.Settings

class LocationSpoofDetector(appContext: Context) {
    private val context: Context = appContext
    fun areThereMockPermissionApps(): MOCK_PERMISSION_APPS_TYPE {

        val packageManager = context.packageManager
        val packages =
            packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
        var count = 0
        lateinit var allMockLocationAppPackages : MutableList<String>
        lateinit var allMockLocationAppNames : MutableList<String>
        allMockLocationAppPackages = mutableListOf<String>()
        allMockLocationAppNames = mutableListOf<String>()
        lateinit var pkgInfo: PackageInfo
        for (applicationInfo in packages) {
            try {
                pkgInfo =
                    packageManager.getPackageInfo(
                        applicationInfo.packageName,
                        PackageManager.GET_PERMISSIONS
                    )
            } catch (e: PackageManager.NameNotFoundException) {

                // A package that disappears between listing and lookup is skipped.
                continue
            }

            // get permissions of the app
            val requestedPermissions = pkgInfo.requestedPermissions ?: continue

            // check if the app has ACCESS_MOCK_LOCATION permission
            var isMockLocationApp = false
            var isNotSelf = false
            for (permission in requestedPermissions) {
                if (permission == "android.permission.ACCESS_MOCK_LOCATION") {
                    isMockLocationApp = true
                    // The host app itself is excluded even when it requests the permission.
                    if(applicationInfo.packageName != context.packageName){
                        isNotSelf = true
                    }
                }
            }

            // skip the below when isNotSelf is false
            if (!isNotSelf) {
                continue
            }

            // increase count if the app has ACCESS_MOCK_LOCATION permission
            if (isMockLocationApp) {
                // Packages and labels are appended together, so index i in both lists names the
                // same app.
                count++
                val applicationName = packageManager.getApplicationLabel(applicationInfo).toString()
                allMockLocationAppPackages.add(applicationInfo.packageName)
                allMockLocationAppNames.add(applicationName)
            }
        }
        // The lists are empty, not null, when nothing matches; the flag is true for any count
        // above zero.
        return MOCK_PERMISSION_APPS_TYPE(
            count > 0,
            allMockLocationAppPackages,
            allMockLocationAppNames
        )
    }

    fun isMockSettingsON(): Boolean {
        // Only the exact string "0" counts as off; any other value, including a missing setting
        // returned as null, counts as on.
        return Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ALLOW_MOCK_LOCATION
        ) != "0"
    }
}

/*
 * Fingerprints the set of installed applications by hashing their package names, then compares
 * that fingerprint with allPackagesHash held in an FD_DATA_TYPE.
 */
package com.fenvorio.fraudsdk.helpers

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import com.fenvorio.fraudsdk.FD_DATA_TYPE

class LastInstalledAppHash {
    companion object {
        @Throws(Exception::class)
        fun getCurrentHash(context: Context): String? {
            val packages: List<ApplicationInfo> =
                context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA)
            val packageNames = ArrayList<String>()
            for (ai in packages) {
                packageNames.add(ai.packageName)
            }
            // ArrayList.toString gives text such as "[a.b, c.d]", so the hash also depends on the
            // order in which the package manager lists the apps.
            val packageList = packageNames.toString()
            val hash = HelperFuntions.hash(packageList.toByteArray())
            return hash
        }

        @Throws(Exception::class)
        fun isDifferent(
            context: Context,
            currentFdData: FD_DATA_TYPE,
        ): Boolean {
            val currentHash = getCurrentHash(context)
            // When either hash is null the result is false, so only two present and unequal hashes
            // report a difference.
            if (currentHash != null && currentFdData.allPackagesHash != null) {
                if (currentFdData.allPackagesHash != currentHash) {
                    return true
                }
            }
            return false
        }
    }
}

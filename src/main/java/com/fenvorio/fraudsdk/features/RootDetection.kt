package com.fenvorio.fraudsdk.features

import android.content.Context
import com.scottyab.rootbeer.RootBeer

class RootDetection {
    private var isRooted: Boolean? = null

    /**
     * The first result is cached for this instance, so later calls never rerun the check. A
     * failure is rethrown wrapped in Exception and leaves the cache unset.
     */
    fun isProbablyRootedMobile(context: Context): Boolean {
        return try {
            // Check if the isRooted variable is already initialized
            isRooted ?: run {
                // Initialize and check if the device is rooted
                val rooted : Boolean = RootBeer(context).isRooted()

                isRooted = rooted

                rooted
            }
        } catch (e: Exception) {
            // Wrap and rethrow the exception
            throw Exception(e)
        }
    }
}

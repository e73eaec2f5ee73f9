/*
 * Uses getInstallSourceInfo on API 30 and later, and the older getInstallerPackageName below that;
 * both look up this app's own package.
 */
package com.fenvorio.fraudsdk.features

import android.content.Context
import android.os.Build

/**
 * The package name of the app that installed this one (a store, or null when it was side-loaded).
 */
class FetchInstaller {
    @Suppress("DEPRECATION")
    fun getInstaller(ctx: Context): String? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ctx.packageManager.getInstallSourceInfo(ctx.packageName).installingPackageName
        } else {
            ctx.packageManager.getInstallerPackageName(ctx.packageName)
        }
    }
}

/*
 * Combines three independent signals with OR, so any one of them makes the result true. A missing
 * ADB_ENABLED setting counts as off.
 */
package com.fenvorio.fraudsdk.features

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Debug
import android.provider.Settings

/**
 * True when this app is built debuggable, a debugger is attached, or USB debugging (adb) is on.
 */
class DebugCheck(private val context: Context) {
    fun checkDebugableStatus(): Boolean? {
        // FLAG_DEBUGGABLE reflects android:debuggable in the manifest.
        val appDebuggable = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        val adbEnabled = Settings.Global.getInt(context.contentResolver, Settings.Global.ADB_ENABLED, 0) == 1
        return appDebuggable || adbEnabled || Debug.isDebuggerConnected()
    }
}

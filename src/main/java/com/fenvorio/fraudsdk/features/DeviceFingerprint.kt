/*
 * Reads ANDROID_ID from the secure settings and joins it with three Build values before hashing,
 * so the hash changes whenever any one of them changes.
 */
package com.fenvorio.fraudsdk.features

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.fenvorio.fraudsdk.DEVICE_FINGERPRINT_TYPE
import com.fenvorio.fraudsdk.helpers.HelperFuntions

/**
 * The ANDROID_ID and the build fingerprint, and a SHA-256 over them and the board and hardware.
 */
class DeviceFingerprint(private val context: Context) {
    fun getFingerprint(): DEVICE_FINGERPRINT_TYPE {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // The values are joined with '|', as in "abc123|google/x/y:13/...|board|hw". A null
        // ANDROID_ID becomes the text "null".
        val parts = listOf(androidId, Build.FINGERPRINT, Build.BOARD, Build.HARDWARE).joinToString("|")
        return DEVICE_FINGERPRINT_TYPE(
            androidId = androidId,
            buildFingerprint = Build.FINGERPRINT,
            fingerprintHash = HelperFuntions.hash(parts.toByteArray())
        )
    }
}

/*
 * Reads the signer list from signingInfo on API 28 and later, and from the older signatures field
 * below that. It then hashes the bytes of every signer joined in the order the package manager
 * lists them.
 */
package com.fenvorio.fraudsdk.features

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import com.fenvorio.fraudsdk.helpers.HelperFuntions

/**
 * The SHA-256 (Base64) of the certificates this app's package is signed with, or null when the
 * package manager reports none.
 */
class ApkSignatures(private val context: Context) {
    @Suppress("DEPRECATION")
    fun getAppSignature(): String? {
        val pm = context.packageManager
        val signatures: Array<Signature>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo?.apkContentsSigners
        } else {
            pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures
        }
        // A missing or empty list yields null, which Store turns into an exception.
        if (signatures.isNullOrEmpty()) return null
        return HelperFuntions.hash(signatures.fold(ByteArray(0)) { all, s -> all + s.toByteArray() })
    }
}

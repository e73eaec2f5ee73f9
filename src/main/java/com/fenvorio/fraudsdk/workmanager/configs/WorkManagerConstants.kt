/*
 * Holds the string keys that the detection workers use for their results in WorkManager output
 * Data. Each result key is paired with an Error key, which a worker writes instead when its check
 * throws or cannot produce a value.
 */
package com.fenvorio.fraudsdk.workmanager.configs

internal object WorkManagerConstants {
    /*
    this constants are used for serializing and deserializing
    * object used in worker class
    * */


    const val INSTALLER_NAME = "installer"
    const val INSTALLER_NAME_ERROR = "installerError"

    const val NETWORK_DETAILS = "networkDetails"
    const val NETWORK_DETAILS_ERROR = "networkDetailsError"

    const val IS_EMULATOR = "isEmulator"
    const val IS_EMULATOR_ERROR = "isEmulatorError"

    const val DEVICE_DETAILS = "deviceDetails"
    const val DEVICE_DETAILS_ERROR = "deviceDetailsError"

    /**
     * ApkSignatureWorker writes its result under the literal "apkSignature" rather than under this
     * constant. The two strings must stay equal, or anything reading APK_SIGNATURE_NAME will find
     * nothing.
     */
    const val APK_SIGNATURE_NAME = "apkSignature"
    const val APK_SIGNATURE_NAME_ERROR = "apkSignatureError"

    const val IS_DEBUGGABLE = "isDebugable"
    const val IS_DEBUGGABLE_ERROR = "isDebugableError"
    const val IS_ROOTED = "isRooted"
    const val IS_ROOTED_ERROR = "isRootedError"
    const val USER_LOCATION_DETAILS = "userLocationDetails"
    const val USER_LOCATION_DETAILS_ERROR = "userLocationDetailsError"
    const val DEVICE_FINGERPRINT = "deviceFingerprint"
    const val DEVICE_FINGERPRINT_ERROR = "deviceFingerprintError"
    const val SDK_HASH_STRING = "sdkHashString"
    const val SDK_HASH_STRING_ERROR = "sdkHashStringError"

    const val APP_CLONING_DETAILS = "appCloningDetails"
    const val APP_CLONING_DETAILS_ERROR = "appCloningDetailsError"

    // FINAL FD STATUS MESSAGE ERROR
    const val CP_ERROR = "CP_ERROR"
}

package com.fenvorio.fraudsdk

import androidx.annotation.Keep

/**
 * The SDK's whole record: stored as JSON in SharedPreferences and, stripped of its secrets by
 * Upload, the uploaded JSON, so the field names are the wire format.
 */
@Keep
data class FD_DATA_TYPE(
  var userId: String? = null,
  var installationId: String? = null,
  var appSessionId: String? = null,
  var workManagerStatus: WORKER_MANAGER_STATUS? = null,
  var workManagerError: String? = null,
  var errorInfo: String? = null,
  var build_env: String = ENVIRONMENT_MODE.UNKNOWN.toString(),
  var print_logs: Boolean = false,
  var successCounter: Int = 0,
  var memDumpDuration: Long = 0L,
  var workerSessionId: String = BOOL_STATUS.UNKNOWN.toString(),
  var releaseName: String = BOOL_STATUS.UNKNOWN.toString(),
  var releaseVersion: String = BOOL_STATUS.UNKNOWN.toString(),
  var brand: String = BOOL_STATUS.UNKNOWN.toString(),
  var accessKey: String? = null,
  var hmacKey: String? = null,
  var mKey: String? = null,
  var serverApiVerssion: Int? = 1,
  var sdkVersion: String? = null,
  var isAnyNewAppInstalled: Boolean = false,
  var allPackagesHash: String? = null,
  var allDataHash: String? = null,
  var apkSignatureWithoutHM: String? = null,
  var sdkHashStringWithoutHM: String? = null,
  var networkDetails: FD_DATA_DETAIL_TYPE<NETWORK_DETAILS_TYPE> = FD_DATA_DETAIL_TYPE(),
  var emulatorParams: FD_DATA_DETAIL_TYPE<EMULATOR_PARAMETERS_TYPE> = FD_DATA_DETAIL_TYPE(),
  var isRooted: FD_DATA_DETAIL_TYPE<BOOL_STATUS> = FD_DATA_DETAIL_TYPE(),
  var isDebugable: FD_DATA_DETAIL_TYPE<BOOL_STATUS> = FD_DATA_DETAIL_TYPE(),
  var installer: FD_DATA_DETAIL_TYPE<String> = FD_DATA_DETAIL_TYPE(),
  var deviceDetails: FD_DATA_DETAIL_TYPE<DEVICE_DETAIL_TYPE> = FD_DATA_DETAIL_TYPE(),
  var userLocation: FD_DATA_DETAIL_TYPE<USER_LOCATION_TYPE> = FD_DATA_DETAIL_TYPE(),
  var apkSignature: FD_DATA_DETAIL_TYPE<String> = FD_DATA_DETAIL_TYPE(),
  var deviceFingerprint: FD_DATA_DETAIL_TYPE<DEVICE_FINGERPRINT_TYPE> = FD_DATA_DETAIL_TYPE(),
  var sdkHashString: FD_DATA_DETAIL_TYPE<String> = FD_DATA_DETAIL_TYPE(),
  var appCloningDetails: FD_DATA_DETAIL_TYPE<APP_CLONING_DETAILS_TYPE> = FD_DATA_DETAIL_TYPE()
)

/*
 * Declares the result records that the fraud SDK's checks fill in. Each is held in an
 * FD_DATA_DETAIL_TYPE inside FD_DATA_TYPE, apart from HMAC_DATA_TYPE, which Store posts, and
 * MEM_DUMP_DATA. Every field is nullable or has a default, so a partly filled record still
 * serializes. @Keep stops shrinking from renaming the fields, and those field names are the JSON
 * keys.
 */
package com.fenvorio.fraudsdk

import androidx.annotation.Keep
import com.fenvorio.fraudsdk.Profiling.MEM_DUMP_OUTPUT

/** A value and its HMAC-SHA256 under the session's hmacKey. */
@Keep
data class HMAC_DATA_TYPE(var hmac: String? = null, var raw: String? = null)

@Keep
data class NETWORK_DETAILS_TYPE(
  var isFast: BOOL_STATUS? = null,
  var type: String? = null,
  var macAddress: String? = null
)

/**
 * isEmulator is YES exactly when reasons is non-empty, as EmulatorDetector fills it.
 */
@Keep
data class EMULATOR_PARAMETERS_TYPE(
  var isEmulator: BOOL_STATUS? = null,
  var reasons: List<String>? = null
)

/**
 * Build constants as DeviceDetails copies them: sdkInt is the numeric API level and osVersion is
 * the release name.
 */
@Keep
data class DEVICE_DETAIL_TYPE(
  var manufacturer: String? = null,
  var brand: String? = null,
  var model: String? = null,
  var device: String? = null,
  var product: String? = null,
  var hardware: String? = null,
  var osVersion: String? = null,
  var sdkInt: Int? = null
)

@Keep
data class DEVICE_FINGERPRINT_TYPE(
  var androidId: String? = null,
  var buildFingerprint: String? = null,
  var fingerprintHash: String? = null
)

/**
 * Every mock flag defaults to false and each app list to null, so a record the check never filled
 * shows no sign of mocking.
 */
@Keep
data class USER_LOCATION_TYPE(
  var latitude: Double? = null,
  var longitude: Double? = null,
  var canGetLocation: Boolean = false,
  var mockSettings: Boolean = false,
  var areThereMockPermissionAppsInstalled: Boolean = false,
  var allMockLocationAppPackages: MutableList<String>? = null,
  var allMockLocationApps: MutableList<String>? = null,
  var isLocationMightBeMocked: Boolean = false
)

@Keep
data class APP_CLONING_DETAILS_TYPE(
  var isAppCloned: BOOL_STATUS? = null,
  var listOfReasons: List<String>? = null
)

/** The profiler's samples of up to three runs, posted to memDumpPath. */
@Keep
data class MEM_DUMP_DATA(
  var no_workers: MEM_DUMP_OUTPUT? = null,
  var all_workers: MEM_DUMP_OUTPUT? = null,
  var less_cpu_intense_workers: MEM_DUMP_OUTPUT? = null,
  var installationId: String? = null
)

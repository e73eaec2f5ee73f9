/*
 * start runs FraudDetectionBootup synchronously on the thread React Native calls it on, so the
 * callback fires only after the bootup has returned. A null id from JavaScript is replaced by
 * SESSION_ID_NOT_SET before the bootup starts.
 */
package com.fenvorio.fraudsdk

import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * The SDK's React Native module: JavaScript starts a run and gets back the fields of
 * FD_DATA_RETURN_TYPE as the callback's arguments (userId, installationId, appSessionId,
 * workManagerStatus, workManagerError).
 */
class RNWrapper(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  /**
   * JavaScript looks the module up under this name.
   */
  override fun getName(): String = "RNWrapper"

  @ReactMethod
  fun start(userId: String?, appSessionId: String?, build_env: String, print_mode: Boolean, callback: Callback) {
    val result = FraudDetectionBootup(reactContext).start(
      userId ?: SESSION_ID_NOT_SET, appSessionId ?: SESSION_ID_NOT_SET, build_env, print_mode
    )
    // workManagerStatus is sent as its enum name, or as null when the bootup left it unset.
    callback.invoke(result.userId, result.installationId, result.appSessionId, result.workManagerStatus?.toString(), result.workManagerError)
  }
}

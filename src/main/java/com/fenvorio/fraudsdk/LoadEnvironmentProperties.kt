/*
 * Each getProps call opens and parses the chosen raw resource anew, so nothing is cached between
 * calls, and a key that is absent from the file returns null.
 */
package com.fenvorio.fraudsdk

import android.content.Context
import java.util.Properties

/**
 * The SDK's settings for one environment, from res/raw/fraudsdk_dev.properties for "dev" and
 * fraudsdk_prod.properties otherwise. The system property "fraudsdk.baseurl", when set, replaces
 * baseurl; runs and tests use it to point the SDK at a server on this machine.
 */
class LoadEnvironmentProperties(private val context: Context, private val env: String) {
  fun getProps(key: String): String? {
    if (key == "baseurl") System.getProperty("fraudsdk.baseurl")?.let { return it }
    // The match is exact and case-sensitive: only "dev" picks the dev file, while "prod",
    // "UNKNOWN" or "Dev" all pick prod.
    val file = if (env == ENVIRONMENT_MODE.dev.toString()) R.raw.fraudsdk_dev else R.raw.fraudsdk_prod
    val props = Properties()
    context.resources.openRawResource(file).use { props.load(it) }
    return props.getProperty(key)
  }
}

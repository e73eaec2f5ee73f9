package com.fenvorio.fraudsdk.helpers

/**
 * Fixed message texts; REQUEST_FAILED is placed between the URL and the HTTP status code when a
 * request fails.
 */
object ErrorStringsContants{
    const val FD_DATA_NOT_FOUND = "fd data not found"
    const val FD_CONFIG_NOT_SET = "FD system properties not set properly"
    const val HMAC_KEY_GENERATION_FAILED = "hmac key generation failed"
    const val REQUEST_FAILED = "request failed with status code"
}

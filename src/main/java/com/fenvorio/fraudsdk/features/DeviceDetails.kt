/*
 * Copies the Build constants for the device and OS into a DEVICE_DETAIL_TYPE. The context is never
 * read, so every call returns the same values for the life of the process.
 */
package com.fenvorio.fraudsdk.features

import android.content.Context
import android.os.Build
import com.fenvorio.fraudsdk.DEVICE_DETAIL_TYPE

class DeviceDetails(private val context: Context) {
    fun getDeviceDetails(): DEVICE_DETAIL_TYPE {
        return DEVICE_DETAIL_TYPE(
            manufacturer = Build.MANUFACTURER,
            brand = Build.BRAND,
            model = Build.MODEL,
            device = Build.DEVICE,
            product = Build.PRODUCT,
            hardware = Build.HARDWARE,
            osVersion = Build.VERSION.RELEASE,
            sdkInt = Build.VERSION.SDK_INT
        )
    }
}

/*
 * Every check runs whatever earlier checks found, so reasons lists all matches. Each reason is a
 * label, " :" and the value that matched.
 */
package com.fenvorio.fraudsdk.features

import android.os.Build
import com.fenvorio.fraudsdk.BOOL_STATUS
import com.fenvorio.fraudsdk.EMULATOR_PARAMETERS_TYPE
import java.io.File

/**
 * Looks for the build values and device files that emulators are known by; each one found is a
 * reason.
 */
class EmulatorDetector {
    fun getEmulatorParams(): EMULATOR_PARAMETERS_TYPE {
        val reasons = mutableListOf<String>()
        if (Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")) reasons.add("FINGERPRINT :${Build.FINGERPRINT}")
        if (Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")) reasons.add("MODEL :${Build.MODEL}")
        if (Build.MANUFACTURER.contains("Genymotion")) reasons.add("MANUFACTURER :${Build.MANUFACTURER}")
        // For example, HARDWARE "ranchu" adds "HARDWARE :ranchu", and that reason alone makes
        // isEmulator YES.
        if (Build.HARDWARE == "goldfish" || Build.HARDWARE == "ranchu") reasons.add("HARDWARE :${Build.HARDWARE}")
        if (Build.PRODUCT.startsWith("sdk") || Build.PRODUCT.contains("emulator") || Build.PRODUCT.contains("simulator")) reasons.add("PRODUCT :${Build.PRODUCT}")
        // Both BRAND and DEVICE must start with generic; a generic brand on its own adds nothing.
        if (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) reasons.add("BRAND :${Build.BRAND}")
        // Each listed path that exists adds its own FILE reason, so one device can yield several.
        for (path in listOf("/dev/socket/qemud", "/dev/qemu_pipe", "/system/lib/libc_malloc_debug_qemu.so")) {
            if (File(path).exists()) reasons.add("FILE :$path")
        }
        // One reason is enough for YES, and the result is never UNKNOWN.
        return EMULATOR_PARAMETERS_TYPE(
            isEmulator = if (reasons.isEmpty()) BOOL_STATUS.NO else BOOL_STATUS.YES,
            reasons = reasons
        )
    }
}

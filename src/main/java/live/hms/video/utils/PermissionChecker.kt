/*
 * Checks whether the app holds the microphone or camera permission and throws a matching
 * device-access error if it does not. The errors are built once per checker in a fixed table and
 * looked up by permission name.
 */
package live.hms.video.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import live.hms.video.error.ErrorFactory
import live.hms.video.error.HMSException

class PermissionChecker {
    /**
     * Only RECORD_AUDIO and CAMERA are listed, and each maps to the exception that is thrown when
     * it is missing.
     */
    private val permissionChecks = listOf(
        CheckedPermissions(
            Manifest.permission.RECORD_AUDIO,
            ErrorFactory.TrackErrors.cantAccessDevice(
                ErrorFactory.Action.TRACK,
                "microphone",
                "RECORD_AUDIO permission not received.",
                false
            )
        ),
        CheckedPermissions(
            Manifest.permission.CAMERA,
            ErrorFactory.TrackErrors.cantAccessDevice(
                ErrorFactory.Action.TRACK,
                "camera",
                "CAMERA permission not received.",
                false
            )
        )
    )

    /*
    Check permission
     */
    @Throws(HMSException::class)
    fun checkPermission(context: Context, permission: String) {
        // A permission that is not in the table makes this lookup throw a NullPointerException
        // instead of an HMSException.
        val check = permissionChecks.find { it.permission == permission }!!
        if (androidx.core.content.ContextCompat.checkSelfPermission(
                context,
                check.permission
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // The same exception instance is thrown on every failed check for that permission.
            throw check.errorToThrow
        }
    }
}

package live.hms.video.utils

import live.hms.video.error.HMSException

/**
 * internal data class to hold a permission and the error thrown when it is not granted
 */
internal data class CheckedPermissions(
    val permission: String,
    val errorToThrow: HMSException
)

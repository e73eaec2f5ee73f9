/*
 * Shared constants for the SDK's records. Enums are written as their names, so renaming a constant
 * changes the stored and uploaded JSON.
 */
package com.fenvorio.fraudsdk

/** Stands for a user or app session id that the caller did not pass. */
const val SESSION_ID_NOT_SET = "SESSION_ID_NOT_SET"

enum class WORKER_STATUS { SUCCEEDED, FAILED }

enum class WORKER_MANAGER_STATUS { CALLED, RUNNING, PAUSED, SUCCESS, FAILED }

enum class BOOL_STATUS { YES, NO, UNKNOWN }

/** Compared by name with the build_env string, hence the lower-case names. */
enum class ENVIRONMENT_MODE { UNKNOWN, dev, prod }

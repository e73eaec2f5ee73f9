package live.hms.video.sdk.managers.local.muteonphonecall

/** Told when the call ends. */
internal interface CallStateListener

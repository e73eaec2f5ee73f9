package live.hms.video.stats

import live.hms.video.sdk.managers.local.muteonphonecall.CentralTrackStatus

/** The videos allowed now, with the latest track addition or removal. */
data class CombineVideoState(val videos: CurrentVideosToDisplay, val trackStatus: CentralTrackStatus.TrackStatus?)

/*
 * Makes TrackModel another name for HMSTrack; both are the same type.
 */
package live.hms.video.sdk.models

typealias TrackModel = live.hms.video.media.tracks.HMSTrack

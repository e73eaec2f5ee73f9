/*
 * Simulcast layer levels; VideoTrack2 holds one per remote video track, starting at HIGH.
 */
package live.hms.video.media.settings

enum class HMSSimulcastLayer { NONE, LOW, MEDIUM, HIGH }

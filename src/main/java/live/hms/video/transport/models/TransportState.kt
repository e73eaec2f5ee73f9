/*
 * States reported through TransportObserver.onStateChanged, each with an optional error.
 */
package live.hms.video.transport.models

enum class TransportState { Disconnected, Connecting, Connected, Joined, Reconnecting, Failed }

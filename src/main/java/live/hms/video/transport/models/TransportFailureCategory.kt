/*
 * Names the transport step that failed; RetryScheduler logs it and hands it to onGiveUp.
 */
package live.hms.video.transport.models

enum class TransportFailureCategory { ConnectFailed, JoinFailed, SignalDisconnect, PublishIceConnectionFailed, SubscribeIceConnectionFailed }

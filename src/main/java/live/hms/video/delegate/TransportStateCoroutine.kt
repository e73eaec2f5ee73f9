/*
 * Forwards transport state changes to the delegate's onTransportStateChange.
 */
package live.hms.video.delegate

internal suspend fun SDKDelegate.onTransportStateChanged() {
    onTransportStateChange()
}

/*
 * Zero-argument function object that tells the transport observer to stop screenshare.
 */
package live.hms.video.transport

internal class StopScreenshareFunction(val observer: TransportObserver): ()->Unit {

    override fun invoke() {
        stopScreenshare()
    }

    fun stopScreenshare() {
        observer.onStopScreenshare()
    }
}

/*
 * Wraps a start and a close callback, so a part can be started and later closed, for example with
 * use.
 */
package live.hms.video.delegate

import java.io.Closeable

/** A part of the SDK that runs while a room is joined. */
internal class Lifecycle(private val onStart: () -> Unit, private val onClose: () -> Unit) : Closeable {
    fun start() = onStart()
    override fun close() = onClose()
}

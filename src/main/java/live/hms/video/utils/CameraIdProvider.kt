/*
 * Gives WebRTC's Camera2 enumerator its list of camera device names, read directly from the system
 * camera manager.
 */
package live.hms.video.utils

import android.content.Context
import android.hardware.camera2.CameraManager
import android.util.AndroidException
import org.webrtc.Camera2Enumerator

internal class CameraIdProvider(context: Context?): Camera2Enumerator(context) {
    /**
     * The context must be non-null; a null one throws here during construction.
     */
    private var cameraManager: CameraManager? = context!!.getSystemService(Context.CAMERA_SERVICE) as CameraManager

    override fun getDeviceNames(): Array<out String> {
        try {
            // If the manager is null, the result is one empty name, not an empty array.
            return cameraManager?.cameraIdList ?: arrayOf("")
        } catch (e: AndroidException) {
            throw e
        }
    }
}

/*
 * The lazy delegate creates the single EglBase on first use under its default synchronization, so
 * concurrent first calls still share one context.
 */
package live.hms.video.utils

import org.webrtc.EglBase

/**
 * One EGL context shared by the video encoder and decoder.
 */
internal object EglUtils {
    private val eglBase: EglBase by lazy { EglBase.create() }

    fun getEglContext(): EglBase.Context = eglBase.eglBaseContext
}

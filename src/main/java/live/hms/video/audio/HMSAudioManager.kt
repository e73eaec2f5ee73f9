/*
 * start requests voice-call focus and reports the output devices once; stop gives the focus up.
 * Between the two, the platform calls focusListener, which maps each change to an AudioChangeEvent
 * and hands it to every registered listener.
 */
package live.hms.video.audio

import android.content.Context
import android.media.AudioManager
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Holds audio focus while a room is joined, tells its listeners of focus changes and reports the
 * audio output devices.
 */
class HMSAudioManager(context: Context) {

    enum class AudioDevice { BLUETOOTH, EARPIECE, WIRED_HEADSET, SPEAKER_PHONE, NONE }

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Copy-on-write lets listeners be added or removed while a focus callback is iterating over
     * them.
     */
    private val listeners = CopyOnWriteArrayList<AudioFocusListener>()
    /**
     * Codes with no matching AudioChangeEvent are dropped, not passed on.
     */
    private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
        AudioChangeEvent.fromFocusChange(change)?.let { event -> listeners.forEach { it.onAudioFocusChange(event) } }
    }

    fun addListener(listener: AudioFocusListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: AudioFocusListener) {
        listeners.remove(listener)
    }

    @Suppress("DEPRECATION")
    fun start(
        onError: (BluetoothErrorType) -> Unit,
        onDevices: (AudioDevice?, MutableSet<AudioDevice>) -> Unit,
    ) {
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN)
        // Speaker and earpiece are always listed; wired and Bluetooth are listed only if they are
        // on at this moment.
        val devices = mutableSetOf(AudioDevice.SPEAKER_PHONE, AudioDevice.EARPIECE)
        if (audioManager.isWiredHeadsetOn) devices.add(AudioDevice.WIRED_HEADSET)
        if (audioManager.isBluetoothScoOn) devices.add(AudioDevice.BLUETOOTH)
        // A wired headset is chosen when one is present, otherwise the speaker. A Bluetooth device
        // is listed but never chosen here.
        onDevices(if (AudioDevice.WIRED_HEADSET in devices) AudioDevice.WIRED_HEADSET else AudioDevice.SPEAKER_PHONE, devices)
    }

    @Suppress("DEPRECATION")
    fun stop() {
        // Focus is abandoned through the same listener object that start registered, which is what
        // lets the platform match the two.
        audioManager.abandonAudioFocus(focusListener)
    }
}

// Stand-in for the Android WebRTC library's org.webrtc.audio.JavaAudioDeviceModule (no audio device here: it keeps its settings and callbacks).
package org.webrtc.audio;

import android.content.Context;
import android.media.audiofx.AcousticEchoCanceler;

/**
 * The stored callbacks are never invoked here, since no audio is recorded or played, unlike the
 * library, which calls them from its audio threads.
 */
public class JavaAudioDeviceModule implements AudioDeviceModule {
  public static class AudioSamples {
    private final int audioFormat;
    private final int channelCount;
    private final int sampleRate;
    private final byte[] data;

    public AudioSamples(int audioFormat, int channelCount, int sampleRate, byte[] data) {
      this.audioFormat = audioFormat;
      this.channelCount = channelCount;
      this.sampleRate = sampleRate;
      this.data = data;
    }

    public int getAudioFormat() {
      return audioFormat;
    }

    public int getChannelCount() {
      return channelCount;
    }

    public int getSampleRate() {
      return sampleRate;
    }

    public byte[] getData() {
      return data;
    }
  }

  public interface SamplesReadyCallback {
    void onWebRtcAudioRecordSamplesReady(AudioSamples samples);
  }

  public enum AudioRecordStartErrorCode {
    AUDIO_RECORD_START_EXCEPTION,
    AUDIO_RECORD_START_STATE_MISMATCH
  }

  public interface AudioRecordErrorCallback {
    void onWebRtcAudioRecordInitError(String errorMessage);

    void onWebRtcAudioRecordStartError(AudioRecordStartErrorCode errorCode, String errorMessage);

    void onWebRtcAudioRecordError(String errorMessage);
  }

  public enum AudioTrackStartErrorCode {
    AUDIO_TRACK_START_EXCEPTION,
    AUDIO_TRACK_START_STATE_MISMATCH
  }

  public interface AudioTrackErrorCallback {
    void onWebRtcAudioTrackInitError(String errorMessage);

    void onWebRtcAudioTrackStartError(AudioTrackStartErrorCode errorCode, String errorMessage);

    void onWebRtcAudioTrackError(String errorMessage);
  }

  public static class Builder {
    private final Context context;
    private boolean useHardwareAcousticEchoCanceler = isBuiltInAcousticEchoCancelerSupported();
    private SamplesReadyCallback samplesReadyCallback;
    private AudioRecordErrorCallback audioRecordErrorCallback;
    private AudioTrackErrorCallback audioTrackErrorCallback;

    private Builder(Context context) {
      this.context = context;
    }

    public Builder setUseHardwareAcousticEchoCanceler(boolean use) {
      useHardwareAcousticEchoCanceler = use && isBuiltInAcousticEchoCancelerSupported();
      return this;
    }

    public Builder setSamplesReadyCallback(SamplesReadyCallback callback) {
      samplesReadyCallback = callback;
      return this;
    }

    public Builder setAudioRecordErrorCallback(AudioRecordErrorCallback callback) {
      audioRecordErrorCallback = callback;
      return this;
    }

    public Builder setAudioTrackErrorCallback(AudioTrackErrorCallback callback) {
      audioTrackErrorCallback = callback;
      return this;
    }

    public JavaAudioDeviceModule createAudioDeviceModule() {
      return new JavaAudioDeviceModule(this);
    }
  }

  public static Builder builder(Context context) {
    return new Builder(context);
  }

  /** Asks the platform, as the library does. */
  public static boolean isBuiltInAcousticEchoCancelerSupported() {
    return AcousticEchoCanceler.isAvailable();
  }

  final boolean useHardwareAcousticEchoCanceler;
  final SamplesReadyCallback samplesReadyCallback;
  final AudioRecordErrorCallback audioRecordErrorCallback;
  final AudioTrackErrorCallback audioTrackErrorCallback;
  private volatile boolean released;

  private JavaAudioDeviceModule(Builder builder) {
    useHardwareAcousticEchoCanceler = builder.useHardwareAcousticEchoCanceler;
    samplesReadyCallback = builder.samplesReadyCallback;
    audioRecordErrorCallback = builder.audioRecordErrorCallback;
    audioTrackErrorCallback = builder.audioTrackErrorCallback;
  }

  /**
   * Only sets a flag, unlike the library, which frees its native audio module; nothing else checks
   * the flag, so later use does not fail.
   */
  @Override
  public void release() {
    released = true;
  }
}

// Stand-in for the Android WebRTC library's org.webrtc.PeerConnectionFactory: Java-only connections, sources and tracks, with a signaling thread per factory.
package org.webrtc;

import android.content.Context;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.webrtc.audio.AudioDeviceModule;

/**
 * initialize here only records the field trials, installs the logger and sets the flag; the
 * library's initialize also loads the native library and hands the field trials to it.
 */
public class PeerConnectionFactory {
  public static class InitializationOptions {
    final Context applicationContext;
    final String fieldTrials;
    final Loggable loggable;
    final Logging.Severity loggableSeverity;

    private InitializationOptions(Builder b) {
      applicationContext = b.applicationContext;
      fieldTrials = b.fieldTrials;
      loggable = b.loggable;
      loggableSeverity = b.loggableSeverity;
    }

    public static Builder builder(Context applicationContext) {
      return new Builder(applicationContext);
    }

    public static class Builder {
      private final Context applicationContext;
      private String fieldTrials = "";
      private Loggable loggable;
      private Logging.Severity loggableSeverity;

      Builder(Context applicationContext) {
        this.applicationContext = applicationContext;
      }

      public Builder setFieldTrials(String fieldTrials) {
        this.fieldTrials = fieldTrials;
        return this;
      }

      public Builder setInjectableLogger(Loggable loggable, Logging.Severity severity) {
        this.loggable = loggable;
        this.loggableSeverity = severity;
        return this;
      }

      public InitializationOptions createInitializationOptions() {
        return new InitializationOptions(this);
      }
    }
  }

  public static class Options {
    public int networkIgnoreMask;
    public boolean disableEncryption;
    public boolean disableNetworkMonitor;

    public Options() {}
  }

  public static class Builder {
    private Options options;
    private AudioDeviceModule audioDeviceModule;
    private VideoEncoderFactory videoEncoderFactory;
    private VideoDecoderFactory videoDecoderFactory;

    private Builder() {}

    public Builder setOptions(Options options) {
      this.options = options;
      return this;
    }

    public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
      this.audioDeviceModule = audioDeviceModule;
      return this;
    }

    public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
      this.videoEncoderFactory = videoEncoderFactory;
      return this;
    }

    public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
      this.videoDecoderFactory = videoDecoderFactory;
      return this;
    }

    public PeerConnectionFactory createPeerConnectionFactory() {
      if (!initialized) {
        throw new IllegalStateException(
            "PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
      }
      return new PeerConnectionFactory(this);
    }
  }

  private static volatile boolean initialized;
  private static volatile String fieldTrials = "";

  public static void initialize(InitializationOptions options) {
    fieldTrials = options.fieldTrials;
    if (options.loggable != null) Logging.injectLoggable(options.loggable, options.loggableSeverity);
    initialized = true;
    Logging.d("PeerConnectionFactory", "initialize: field trials=" + fieldTrials);
  }

  public static Builder builder() {
    return new Builder();
  }

  final Options options;
  final AudioDeviceModule audioDeviceModule;
  final VideoEncoderFactory videoEncoderFactory;
  final VideoDecoderFactory videoDecoderFactory;
  final ExecutorService signalingThread;

  private PeerConnectionFactory(Builder b) {
    options = b.options != null ? b.options : new Options();
    audioDeviceModule = b.audioDeviceModule;
    videoEncoderFactory = b.videoEncoderFactory;
    videoDecoderFactory = b.videoDecoderFactory;
    signalingThread = Executors.newSingleThreadExecutor(r -> {
      Thread t = new Thread(r, "signaling_thread");
      t.setDaemon(true);
      return t;
    });
  }

  /**
   * Always returns a new connection, while the library returns null when the native side fails to
   * create one.
   */
  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
    return new PeerConnection(this, rtcConfig, observer);
  }

  public MediaStream createLocalMediaStream(String label) {
    return new MediaStream(label);
  }

  /**
   * isScreencast is ignored here, while the library passes it on to the native video source.
   */
  public VideoSource createVideoSource(boolean isScreencast) {
    return new VideoSource();
  }

  public VideoTrack createVideoTrack(String id, VideoSource source) {
    return new VideoTrack(id, source);
  }

  public AudioSource createAudioSource(MediaConstraints constraints) {
    return new AudioSource(constraints);
  }

  public AudioTrack createAudioTrack(String id, AudioSource source) {
    return new AudioTrack(id, source);
  }

}

// Stand-in for the Android WebRTC library's org.webrtc.DataChannel: it opens with its connection's transport and counts what is sent.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

public class DataChannel {
  public static class Init {
    public boolean ordered = true;
    public int maxRetransmitTimeMs = -1;
    public int maxRetransmits = -1;
    public String protocol = "";
    public boolean negotiated = false;
    public int id = -1;

    public Init() {}
  }

  public static class Buffer {
    public final ByteBuffer data;
    public final boolean binary;

    public Buffer(ByteBuffer data, boolean binary) {
      this.data = data;
      this.binary = binary;
    }
  }

  public interface Observer {
    void onBufferedAmountChange(long previousAmount);

    void onStateChange();

    void onMessage(Buffer buffer);
  }

  public enum State {
    CONNECTING,
    OPEN,
    CLOSING,
    CLOSED
  }

  private final String label;
  private final int id;
  final String protocol;
  private final Executor signalingThread;
  private volatile Observer observer;
  private volatile State state = State.CONNECTING;
  long messagesSent;
  long bytesSent;

  DataChannel(String label, int id, String protocol, Executor signalingThread) {
    this.label = label;
    this.id = id;
    this.protocol = protocol;
    this.signalingThread = signalingThread;
  }

  public void registerObserver(Observer observer) {
    this.observer = observer;
  }

  public void unregisterObserver() {
    observer = null;
  }

  public String label() {
    return label;
  }

  public int id() {
    return id;
  }

  public State state() {
    return state;
  }

  /**
   * This moves through CLOSING to CLOSED at once and queues both notifications on the signaling
   * thread. The library's close does not wait for nothing: it finishes once the transport has shut
   * the channel.
   */
  public void close() {
    if (state == State.CLOSED || state == State.CLOSING) return;
    setState(State.CLOSING);
    setState(State.CLOSED);
  }

  /**
   * Nothing leaves this process. An open channel only adds to messagesSent and bytesSent, so no
   * remote observer ever gets onMessage, unlike the library, which delivers the data to the peer.
   */
  public boolean send(Buffer buffer) {
    if (state != State.OPEN) return false;
    synchronized (this) {
      messagesSent++;
      bytesSent += buffer.data.remaining();
    }
    return true;
  }

  /** Moves to the given state and tells the observer on the signaling thread, as the library does. */
  void setState(State newState) {
    if (state == newState) return;
    state = newState;
    signalingThread.execute(() -> {
      Observer o = observer;
      if (o != null) o.onStateChange();
    });
  }
}

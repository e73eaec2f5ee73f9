// Stand-in for the Android WebRTC library's org.webrtc.MediaConstraints (the served library needs native code).
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class MediaConstraints {
  public static class KeyValuePair {
    private final String key;
    private final String value;

    public KeyValuePair(String key, String value) {
      this.key = key;
      this.value = value;
    }

    public String getKey() {
      return key;
    }

    public String getValue() {
      return value;
    }

    @Override
    public String toString() {
      return key + ": " + value;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof KeyValuePair && key.equals(((KeyValuePair) o).key) && value.equals(((KeyValuePair) o).value);
    }

    @Override
    public int hashCode() {
      return Objects.hash(key, value);
    }
  }

  public final List<KeyValuePair> mandatory = new ArrayList<>();
  public final List<KeyValuePair> optional = new ArrayList<>();

  /** True when the key is set to "true" among the mandatory or optional pairs. */
  boolean isTrue(String key) {
    for (KeyValuePair p : mandatory) if (p.key.equals(key)) return "true".equals(p.value);
    for (KeyValuePair p : optional) if (p.key.equals(key)) return "true".equals(p.value);
    return false;
  }

  @Override
  public String toString() {
    return "mandatory: " + mandatory + ", optional: " + optional;
  }
}

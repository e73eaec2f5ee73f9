// Stand-in for the Android WebRTC library's org.webrtc.Logging: it hands the stand-in's own log lines to the injected Loggable.
package org.webrtc;

public class Logging {
  public enum Severity {
    LS_VERBOSE,
    LS_INFO,
    LS_WARNING,
    LS_ERROR,
    LS_NONE
  }

  private static volatile Loggable loggable;
  private static volatile Severity minSeverity = Severity.LS_NONE;

  static void injectLoggable(Loggable injected, Severity severity) {
    loggable = injected;
    minSeverity = severity;
  }

  public static void log(Severity severity, String tag, String message) {
    Loggable l = loggable;
    // With no Loggable injected, the message is dropped. The library instead falls back to its own
    // logging.
    if (l != null && severity != Severity.LS_NONE && severity.ordinal() >= minSeverity.ordinal()) {
      l.onLogMessage(message, severity, tag);
    }
  }

  public static void d(String tag, String message) {
    log(Severity.LS_INFO, tag, message);
  }

  public static void w(String tag, String message) {
    log(Severity.LS_WARNING, tag, message);
  }

  public static void e(String tag, String message) {
    log(Severity.LS_ERROR, tag, message);
  }

  public static void v(String tag, String message) {
    log(Severity.LS_VERBOSE, tag, message);
  }
}

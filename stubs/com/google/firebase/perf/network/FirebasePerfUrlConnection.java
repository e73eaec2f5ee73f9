// Stand-in for Firebase Performance's URLConnection instrumentation (not served): hands the connection on unchanged.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {

    public static Object instrument(Object connection) {
        // Not wrapped for tracing, unlike Firebase Performance.
        return connection;
    }
}

/*
 * Prints instead of asserting, so a person reads the result. A missing userId or appSessionId
 * property reaches start as null, and env falls back to dev. use closes the FraudRun, and with it
 * the server, the APK and the baseurl property, even when the run throws.
 */
package com.fenvorio.fraudsdk

import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.google.gson.GsonBuilder
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Does the React Native host's part: creates FDsdkPakage's module and calls its start with the
 * -DuserId, -DappSessionId and -Denv given on the command line, lets the work run against the
 * stand-in server, and prints the returned fields and what the server received.
 */
@RunWith(RobolectricTestRunner::class)
class FraudExample {
    @Test fun run() {
        val app = RuntimeEnvironment.getApplication()
        FraudRun(app).use { run ->
            val module = FDsdkPakage().createNativeModules(ReactApplicationContext(app)).single() as RNWrapper
            module.start(System.getProperty("userId"), System.getProperty("appSessionId"), System.getProperty("env", "dev"), false,
                Callback { args ->
                    println("returned: userId=${args[0]} installationId=${args[1]} appSessionId=${args[2]} workManagerStatus=${args[3]} workManagerError=${args[4]}")
                })
            // Without this the workers would stay queued inside FraudRun and the server would have
            // nothing to print.
            run.awaitWork()
            // Gson escapes characters such as <, > and = by default; turning that off keeps the
            // printed record readable.
            val gson = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()
            println("server: ${run.server.sessions.size} session(s)")
            for (upload in run.server.uploads) println("upload of session ${upload.sessionId} (decrypted):\n${gson.toJson(upload.record)}")
            for (v in run.server.validations) println("validation ${v.path}: ${if (v.valid) "HMAC valid" else "HMAC invalid"}")
            for (report in run.server.errorReports) println("error report: ${report.get("error")}")
            for (dump in run.server.memDumps) println("memory dump: ${dump.keySet()}")
        }
    }
}

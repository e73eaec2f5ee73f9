/*
 * Robolectric tests that drive the SDK through start, either directly via FraudDetectionBootup or
 * via the React Native module, and then inspect what FraudSdkServer received. setUp gives each
 * test a new FraudRun, which points the SDK's baseurl at that server and holds WorkManager's
 * workers in a queue. A test sees server traffic only after awaitWork has run the queue. tearDown
 * closes the run, so server, APK and baseurl property never carry over to the next test.
 */
package com.fenvorio.fraudsdk

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.text.SpannableString
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.fenvorio.fraudsdk.features.LocationHandler.CurrentLocation
import com.fenvorio.fraudsdk.features.LocationHandler.LocationSpoofDetector
import com.fenvorio.fraudsdk.helpers.Encrypt
import com.fenvorio.fraudsdk.helpers.HttpRequestHandler
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FraudDetectionTest {
    private lateinit var app: Application
    private lateinit var run: FraudRun

    @Before fun setUp() {
        app = RuntimeEnvironment.getApplication()
        run = FraudRun(app)
    }

    @After fun tearDown() = run.close()

    /**
     * Uses fixed user and app-session ids, so runs of one test differ only by env.
     */
    private fun start(env: String = "prod") = FraudDetectionBootup(app).start("user-1", "app-session-1", env, false)

    @Test fun firstStartRunsTheWholeChain() {
        // single() fails unless the package creates exactly one native module, and that module
        // must be an RNWrapper.
        val module = FDsdkPakage().createNativeModules(ReactApplicationContext(app)).single() as RNWrapper
        var returned: List<Any?> = emptyList()
        module.start("user-1", "app-session-1", "prod", false, Callback { args -> returned = args.toList() })
        run.awaitWork()

        // The callback receives userId, installationId, appSessionId, status and error in that
        // order. Status is CALLED because the work is only queued when start answers. The
        // generated installationId is checked against the uploaded record instead.
        assertEquals(listOf("user-1", "app-session-1", "CALLED", null), listOf(returned[0], returned[2], returned[3], returned[4]))
        val record = run.server.uploads.single().record
        assertEquals("SUCCESS", record.get("workManagerStatus").asString)
        assertEquals(returned[1], record.get("installationId").asString)
        // Each section must hold a result or an error, so a check that failed still has to appear
        // in the upload.
        for (section in listOf("networkDetails", "emulatorParams", "isRooted", "isDebugable", "installer", "deviceDetails",
                "userLocation", "apkSignature", "deviceFingerprint", "sdkHashString", "appCloningDetails")) {
            val part = record.getAsJsonObject(section)
            assertTrue(section, part.has("result") || part.has("error"))
        }
        // No key material may travel inside the uploaded record.
        assertFalse(record.has("hmacKey") || record.has("mKey") || record.has("accessKey"))
        // Exactly two validations, sdk before apk, and the server must have found both HMACs
        // valid.
        assertEquals(listOf("/validation/sdk" to true, "/validation/apk" to true), run.server.validations.map { it.path to it.valid })
        assertTrue(run.server.errorReports.isEmpty())
    }

    @Test fun secondStartReusesCachedResults() {
        start(); run.awaitWork()
        run.writeApk("dex two")
        // The APK is rewritten between the runs, but the second upload must still carry an HMAC of
        // the first run's hash under the second session's hmk, and no third validation may be
        // sent, so the cached hash is what gets reused.
        start(); run.awaitWork()

        val second = run.server.uploads[1]
        val firstHash = run.server.validations.first { it.path == "/validation/sdk" }.raw!!
        assertEquals(Encrypt.createHmacSha256(firstHash.toByteArray(), run.server.sessions[second.sessionId]!!.hmk),
            second.record.getAsJsonObject("sdkHashString").get("result").asString)
        assertEquals(2, run.server.validations.size)
    }

    @Test fun failedRunIsReportedAndAReportNotSentIsResent() {
        // Binding port 0 picks a free port, and closing the socket leaves it with nothing
        // listening, so the first run's connections are refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty("fraudsdk.baseurl", "http://127.0.0.1:$closedPort")
        start(); run.awaitWork()
        assertTrue(run.server.errorReports.isEmpty())

        System.setProperty("fraudsdk.baseurl", run.server.baseUrl)
        start(); run.awaitWork()
        // The failure of the first run is only reported by the second run, and that report names
        // the unreachable address. The failed run uploaded nothing.
        assertTrue(run.server.errorReports.single().get("error").asString.contains("127.0.0.1:$closedPort"))
        assertEquals(1, run.server.uploads.size)
    }

    @Test fun memoryDumpsReachTheServerWhenMemDumpIsOn() {
        start("dev"); run.awaitWork()
        start("dev"); run.awaitWork()
        // The third start is never passed to awaitWork, so its queued workers never run. Its
        // memory dump still arrives while the main looper idles for a minute, and the uploads stay
        // at two.
        start("dev"); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))

        assertEquals(listOf("all_workers", "less_cpu_intense_workers", "no_workers"),
            run.server.memDumps.map { dump -> dump.keySet().single { it.endsWith("workers") } })
        assertEquals(run.server.uploads[0].record.get("installationId"), run.server.memDumps[2].get("installationId"))
        assertEquals(2, run.server.uploads.size)
    }

    @Test fun anUnfinishedRunIsNotStartedTwice() {
        start()
        // Asked again while its first run is still queued, start answers CALLED.
        assertEquals(WORKER_MANAGER_STATUS.CALLED, start().workManagerStatus)
        run.awaitWork()
        start(); start(); run.awaitWork()

        // Four starts made in two back-to-back pairs give only two sessions and two uploads, so
        // the second call of each pair launched nothing.
        assertEquals(2, run.server.sessions.size)
        assertEquals(2, run.server.uploads.size)
    }

    @Test fun aKeyResponseWithoutHmkIsRefused() {
        // A key server on a free loopback port whose reply has requestId and mk but no hmk field.
        val keys = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        keys.createContext("/") { exchange ->
            val body = """{"requestId":"r1","mk":"m1"}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong()); exchange.responseBody.use { it.write(body) }
        }
        keys.start()
        try {
            assertThrows(Exception::class.java) {
                HttpRequestHandler().gethmacKey("1", "s1", "brand", "http://127.0.0.1:${keys.address.port}", "/hmac", "key")
            }
        } finally { keys.stop(0) }
    }

    @Test fun aMockLocationAppWithAStyledLabelIsListedByItsPackageNameAndLabel() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.mockgps"
            requestedPermissions = arrayOf("android.permission.ACCESS_MOCK_LOCATION")
            // The label is a SpannableString, and it must come back equal to the plain String, so
            // the detector has to take the label's text rather than the span object.
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.mockgps"; nonLocalizedLabel = SpannableString("Mock GPS") }
        })
        val apps = LocationSpoofDetector(app).areThereMockPermissionApps()
        assertEquals(listOf("com.example.mockgps"), apps.allMockLocationAppPackages)
        assertEquals(listOf("Mock GPS"), apps.allMockLocationApps)
    }

    @Test fun locationUpdatesEndWithTheFirstFix() {
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        // getLocation registers a location listener, which the next line confirms.
        CurrentLocation(app).getLocation(toStart = true)
        assertFalse(locations.locationUpdateListeners.isEmpty())
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER))
        shadowOf(Looper.getMainLooper()).idle()
        // One simulated GPS fix, delivered once the main looper idles, must be enough for the
        // listener to be removed.
        assertTrue(locations.locationUpdateListeners.isEmpty())
    }
}

/*
 * Everything is set up in the constructor, so a test creates the run before its first start and
 * closes it afterwards. close stops the server, deletes the APK and clears the baseurl property
 * that the SDK's requests follow.
 */
package com.fenvorio.fraudsdk

import android.content.Context
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.fenvorio.fraudsdk.standin.FraudSdkServer
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * The SDK's surroundings under Robolectric: the stand-in server on this machine, with the SDK's
 * baseurl pointed at it, a WorkManager whose workers wait in a queue until [awaitWork], and what an
 * installed app's package has on a device: a signing certificate, the store that installed it, and
 * an APK holding classes.dex as its sourceDir ([apk], rewritten by [writeApk]).
 */
class FraudRun(private val context: Context) : AutoCloseable {
    /**
     * The server looks up each key it needs through the app's prod environment properties.
     */
    val server = FraudSdkServer({ LoadEnvironmentProperties(context, ENVIRONMENT_MODE.prod.toString()).getProps(it) })
    /**
     * WorkManager hands workers to this queue instead of a thread; only awaitWork takes them out
     * and runs them on the test thread.
     */
    private val pending = LinkedBlockingQueue<Runnable>()
    val apk: File = File.createTempFile("base", ".apk")

    init {
        System.setProperty("fraudsdk.baseurl", server.baseUrl)
        val packages = shadowOf(context.packageManager)
        // Gives the app's package a signing certificate, so signature code reading the package
        // info finds one.
        packages.getInternalMutablePackageInfo(context.packageName).signingInfo =
            SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("30820122"))) }
        // Sets the installing and initiating package of the app to the same store package.
        packages.setInstallSourceInfo(context.packageName, "com.android.vending", "com.android.vending")
        writeApk("dex one")
        // The app's sourceDir points at the temporary APK, so code reading the app's own APK reads
        // whatever writeApk last wrote.
        context.applicationInfo.sourceDir = apk.path
        // A synchronous task executor makes WorkManager's bookkeeping happen at once, while the
        // workers themselves wait in pending. PRESERVE_EXECUTORS keeps both instead of the test
        // helper's own.
        val configuration = Configuration.Builder().setExecutor { pending.add(it) }.setTaskExecutor(SynchronousExecutor()).build()
        WorkManagerTestInitHelper.initializeTestWorkManager(context, configuration, WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS)
    }

    /**
     * Replaces the whole APK with a zip holding one classes.dex entry made of the given text;
     * tests call it to change the APK between starts.
     */
    fun writeApk(dex: String) = ZipOutputStream(apk.outputStream()).use {
        it.putNextEntry(ZipEntry("classes.dex")); it.write(dex.toByteArray()); it.closeEntry()
    }

    /**
     * Each pass idles the main looper, then runs at most one queued worker after waiting up to 20
     * ms for it. Passes repeat until nothing is enqueued, running or blocked, so work chained
     * behind other work is picked up too. After 60 s it fails with "the work did not finish".
     */
    fun awaitWork() {
        val open = WorkQuery.fromStates(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING, WorkInfo.State.BLOCKED)
        val deadline = System.currentTimeMillis() + 60_000
        while (WorkManager.getInstance(context).getWorkInfos(open).get().isNotEmpty()) {
            check(System.currentTimeMillis() < deadline) { "the work did not finish" }
            shadowOf(Looper.getMainLooper()).idle()
            pending.poll(20, TimeUnit.MILLISECONDS)?.run()
        }
    }

    override fun close() {
        server.close()
        apk.delete()
        System.clearProperty("fraudsdk.baseurl")
    }
}

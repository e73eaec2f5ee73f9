package com.fenvorio.fraudsdk

import android.content.Context
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.fenvorio.fraudsdk.standin.FraudSdkServer
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The SDK's surroundings under Robolectric: the stand-in server on this machine, with the SDK's
 * baseurl pointed at it, and a WorkManager whose workers wait in a queue until [awaitWork].
 */
class FraudRun(private val context: Context) : AutoCloseable {
    val server = FraudSdkServer({ LoadEnvironmentProperties(context, ENVIRONMENT_MODE.prod.toString()).getProps(it) })
    private val pending = LinkedBlockingQueue<Runnable>()

    init {
        System.setProperty("fraudsdk.baseurl", server.baseUrl)
        val configuration = Configuration.Builder().setExecutor { pending.add(it) }.setTaskExecutor(SynchronousExecutor()).build()
        WorkManagerTestInitHelper.initializeTestWorkManager(context, configuration, WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS)
    }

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
        System.clearProperty("fraudsdk.baseurl")
    }
}

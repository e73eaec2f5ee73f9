/*
 * Looks up this app's installer through FetchInstaller and returns it under "installer", or the
 * exception text under "installerError"; the work succeeds either way.
 */
package com.fenvorio.fraudsdk.workmanager.workers

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.fenvorio.fraudsdk.features.FetchInstaller

/**
 * Worker use for fetching Installer from where the application gets installed
 * */
internal class FetchInstallerWorker(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {
    private var context = appContext
    override fun doWork(): Result {
        return try {
            val fetchInstaller= FetchInstaller()
            val installer:String? =fetchInstaller.getInstaller(context)
            // The installer may be null, and the key is then written with a null value, which is
            // why Catch judges failure by the error key alone.
            val outputData = workDataOf(
                "installer" to installer
            )
            Result.success(outputData)
        }catch (e:Throwable){
            val outputData = workDataOf(
                "installerError" to e.toString()
            )

            Result.success(outputData)
        }

    }
}

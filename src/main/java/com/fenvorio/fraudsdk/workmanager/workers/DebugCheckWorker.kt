/*
 * Runs DebugCheck and reports its answer as BOOL_STATUS text under "isDebugable", or the exception
 * text under "isDebugableError". Both paths return success, so a failure is shown only by which
 * key is present.
 */
package com.fenvorio.fraudsdk.workmanager.workers

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.fenvorio.fraudsdk.BOOL_STATUS
import com.fenvorio.fraudsdk.features.DebugCheck

/**
 * Worker class for checking whether the device is debugable or not
 * */
internal class DebugCheckWorker(private val appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {
    override fun doWork(): Result {
        return try {
            val debugCheck= DebugCheck(appContext)
            val isDebug:Boolean?=debugCheck.checkDebugableStatus()
            // A null answer from checkDebugableStatus leaves UNKNOWN; true maps to YES and false
            // to NO.
            var debugStatus=BOOL_STATUS.UNKNOWN
            if(isDebug==true){
                debugStatus=BOOL_STATUS.YES
            }else if(isDebug==false){
                debugStatus=BOOL_STATUS.NO
            }
            val outputData = workDataOf(
                "isDebugable" to debugStatus.toString()
            )
            Result.success(outputData)
        }catch (e:Throwable){
            val outputData = workDataOf(
                "isDebugableError" to e.toString()
            )

            Result.success(outputData)
        }

    }
}

/*
 * Decides whether the device is probably rooted and returns YES, NO or UNKNOWN as a string under
 * isRooted. A result stored by an earlier run is reused when allowed; otherwise RootDetection runs
 * again.
 */
package com.fenvorio.fraudsdk.workmanager.workers

import android.content.Context
import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.fenvorio.fraudsdk.BOOL_STATUS
import com.fenvorio.fraudsdk.FraudDetectionBootup
import com.fenvorio.fraudsdk.WORKER_STATUS
import com.fenvorio.fraudsdk.features.RootDetection

class RootDetectionWorker (private val context: Context, workerParams : WorkerParameters):
    Worker(context,workerParams) {

    override fun doWork(): Result {
        return try {
                // get the data from local storgae
                var isRooted  :BOOL_STATUS = BOOL_STATUS.UNKNOWN
                var fraudDetectionBootUp = FraudDetectionBootup(context)
                var fdParams = fraudDetectionBootUp.getDataFromLocalStorage()
                // Reuse needs all four conditions: at least one earlier success, the stored check
                // marked SUCCEEDED, a stored result, and no newly installed app since the last
                // check.
                if(fdParams.successCounter > 0 && fdParams.isRooted.workerStatus == WORKER_STATUS.SUCCEEDED &&
                        fdParams.isRooted.result != null && !fdParams.isAnyNewAppInstalled){
                    isRooted = fdParams.isRooted.result as BOOL_STATUS
                }else{
                    val rootDetection = RootDetection()
                    val result = rootDetection.isProbablyRootedMobile(context)
                    // A null result matches neither test and leaves the value at UNKNOWN.
                    if(result == true) isRooted =  BOOL_STATUS.YES
                    if(result == false) isRooted =  BOOL_STATUS.NO
                }
                val data : Data  = workDataOf(
                    "isRooted" to isRooted.toString(),
                )
                Result.success(data)
        }catch (throwable: Throwable){
            // Errors return success with isRootedError instead of isRooted.
            Result.success(workDataOf("isRootedError" to throwable.toString()))
        }
    }
}

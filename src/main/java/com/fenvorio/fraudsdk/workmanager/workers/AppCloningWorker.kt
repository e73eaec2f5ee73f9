/*
 * Runs the clone detector over the app context and reports its verdict and reasons as JSON under
 * APP_CLONING_DETAILS, or the exception text under APP_CLONING_DETAILS_ERROR. Like
 * ApkSignatureWorker, it always returns Result.success, so the later steps of the chain still run
 * whatever the check finds.
 */
package com.fenvorio.fraudsdk.workmanager.workers

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf

import com.fenvorio.fraudsdk.APP_CLONING_DETAILS_TYPE
import com.fenvorio.fraudsdk.BOOL_STATUS
import com.fenvorio.fraudsdk.features.AppCloning.CloneDetector
import com.fenvorio.fraudsdk.workmanager.configs.WorkManagerConstants.APP_CLONING_DETAILS
import com.fenvorio.fraudsdk.workmanager.configs.WorkManagerConstants.APP_CLONING_DETAILS_ERROR
import com.google.gson.GsonBuilder

class AppCloningWorker(
    appContext: Context, workerParams:
    WorkerParameters

) : Worker(appContext, workerParams) {

    private val context = appContext

    override fun doWork(): Result {
        try {
            val cloneDetectReport = CloneDetector(failFirst = false).detect(ctx = context)
            // This is the default result when detect returns null: the verdict is UNKNOWN and
            // there are no reasons.
            var data = workDataOf(
                APP_CLONING_DETAILS to
                        GsonBuilder().disableHtmlEscaping().create().toJson(
                            APP_CLONING_DETAILS_TYPE(
                                isAppCloned = BOOL_STATUS.UNKNOWN, listOfReasons = null
                            )
                        )
            )
            if (cloneDetectReport != null) {
                // isDetected is compared with true and with false explicitly, so any other value,
                // such as null, gives UNKNOWN rather than NO, and an undecided detector is not
                // reported as a clean app.
                data = workDataOf(
                    APP_CLONING_DETAILS to
                            GsonBuilder().disableHtmlEscaping().create().toJson(
                                APP_CLONING_DETAILS_TYPE(
                                    isAppCloned = if (cloneDetectReport.isDetected() == true) BOOL_STATUS.YES
                                    else if (cloneDetectReport.isDetected() == false) BOOL_STATUS.NO
                                    else BOOL_STATUS.UNKNOWN,
                                    listOfReasons = cloneDetectReport.reasons
                                )
                            )
                )
            }
            return Result.success(data)
        } catch (e: Throwable) {
            // Catching Throwable also covers Errors thrown inside the detector, not only
            // exceptions.
            val data = workDataOf(APP_CLONING_DETAILS_ERROR to e.toString())
            return Result.success(data)
        }
    }
}

/*
 * Supplies the device fingerprint as JSON under "deviceFingerprint", reusing the copy in local
 * storage when it can and otherwise computing a new one through DeviceFingerprint. Any error is
 * written under "deviceFingerprintError", and the work still reports success.
 */
package com.fenvorio.fraudsdk.workmanager.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.fenvorio.fraudsdk.DEVICE_FINGERPRINT_TYPE
import com.fenvorio.fraudsdk.FraudDetectionBootup
import com.fenvorio.fraudsdk.WORKER_STATUS
import com.fenvorio.fraudsdk.features.DeviceFingerprint
import com.google.gson.Gson
import com.google.gson.GsonBuilder

internal class DeviceFingerprintWorker(appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams) {
    private var context = appContext
    override suspend fun doWork(): Result {
        return try {
            val localData=FraudDetectionBootup(context).getDataFromLocalStorage()
            var deviceFingerPrintObj:DEVICE_FINGERPRINT_TYPE
            // caching device fingerprint

            if(localData.successCounter>0 && localData.deviceFingerprint.workerStatus ==WORKER_STATUS.SUCCEEDED
                && localData.deviceFingerprint.result!=null && !localData.isAnyNewAppInstalled){
                // The stored copy is reused only when all four conditions hold: successCounter is
                // above 0, the stored fingerprint was SUCCEEDED, its result is non-null, and
                // isAnyNewAppInstalled is false; a first run with successCounter 0, for example,
                // always recomputes.
                deviceFingerPrintObj =localData.deviceFingerprint.result as DEVICE_FINGERPRINT_TYPE
            }else{
                val deviceFingerprint=DeviceFingerprint(context)
                deviceFingerPrintObj =deviceFingerprint.getFingerprint()
            }
            val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
            // The same Gson settings as in Catch are used, so the JSON parses back into
            // DEVICE_FINGERPRINT_TYPE there.
            val result: String =gson.toJson(deviceFingerPrintObj)

            val outputData = workDataOf(
                "deviceFingerprint" to result
            )
            Result.success(outputData)
        }catch (e:Throwable){
            val outputData = workDataOf(
                "deviceFingerprintError" to e.toString()
            )

            Result.success(outputData)
        }

    }
}

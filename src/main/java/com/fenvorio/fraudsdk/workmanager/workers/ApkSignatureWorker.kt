/*
 * Produces the APK signature result for the fraud-detection chain. It takes the signature from
 * stored app data or computes it afresh, then signs it with HMAC-SHA256 under the stored key and
 * returns both the hmac and the raw value as JSON. Every outcome, thrown errors included, ends in
 * Result.success, so a failed check only adds an error entry and does not cancel the catch, store
 * loader and upload steps that follow it.
 */
package com.fenvorio.fraudsdk.workmanager.workers

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf

import com.fenvorio.fraudsdk.BOOL_STATUS
import com.fenvorio.fraudsdk.FraudDetectionBootup
import com.fenvorio.fraudsdk.HMAC_DATA_TYPE
import com.fenvorio.fraudsdk.WORKER_STATUS
import com.fenvorio.fraudsdk.features.ApkSignatures
import com.fenvorio.fraudsdk.helpers.Encrypt
import com.fenvorio.fraudsdk.workmanager.configs.WorkManagerConstants.APK_SIGNATURE_NAME_ERROR
import com.google.gson.GsonBuilder

import java.nio.charset.StandardCharsets

class ApkSignatureWorker(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {
        private val context = appContext

    override fun doWork(): Result {
        try{
            val appData = FraudDetectionBootup(context).getDataFromLocalStorage()
            val apkSignInstance = ApkSignatures(context)
            // reuse the stored signature unless a new app was installed since the last successful run
            val signature = if (appData.successCounter > 0 &&
                appData.apkSignature.workerStatus == WORKER_STATUS.SUCCEEDED &&
                appData.apkSignatureWithoutHM != null &&
                !appData.isAnyNewAppInstalled
            ){
                appData.apkSignatureWithoutHM
            }else{
                apkSignInstance.getAppSignature()
            }
            val hmacKey = appData.hmacKey
            // A null key, or one equal to the string form of BOOL_STATUS.UNKNOWN, means no usable
            // key was stored, so only the error entry is written.
            if (hmacKey != BOOL_STATUS.UNKNOWN.toString() && hmacKey != null){
                // If the signature is null, the !! throws, and the catch below turns that into an
                // error entry.
                val result = Encrypt.createHmacSha256(
                    signature!!.toByteArray(StandardCharsets.UTF_8),
                    hmacKey
                )
                val hmacDataType = HMAC_DATA_TYPE(
                    hmac = result,
                    raw = signature
                )
                val data = workDataOf("apkSignature" to GsonBuilder().disableHtmlEscaping().create().toJson(hmacDataType))
                return Result.success(data)
            }else{
                val data =
                    workDataOf(APK_SIGNATURE_NAME_ERROR to "hmac key generation failed")
                return Result.success(data)
            }
        }catch (e : Throwable){
            val data = workDataOf(APK_SIGNATURE_NAME_ERROR to e.toString())
            return Result.success(data)

        }
    }
}

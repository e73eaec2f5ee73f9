/*
 * Worker that loads the stored data, refreshes allPackagesHash when a new app install is flagged
 * or no hash exists yet, and then stores a fresh allDataHash. That hash is computed over a copy
 * with its runtime fields cleared, before onSuccess is called. Any error is reported through
 * onFailed and the worker returns failure.
 */
package com.fenvorio.fraudsdk.workmanager.workers

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.fenvorio.fraudsdk.BOOL_STATUS
import com.fenvorio.fraudsdk.FraudDetectionBootup
import com.fenvorio.fraudsdk.helpers.HelperFuntions
import com.fenvorio.fraudsdk.helpers.LastInstalledAppHash

class Success(private val context: Context, workerParams: WorkerParameters):
    Worker(context, workerParams) {
    override fun doWork(): Result {
        return try {
            val fraudDetectionBootup = FraudDetectionBootup(context)
            val fd_data = fraudDetectionBootup.getDataFromLocalStorage()
            if (fd_data != null && ( fd_data.isAnyNewAppInstalled || fd_data.allPackagesHash == null )){
                // The package hash is recomputed only when it is missing or a new install is
                // flagged. It is stored at once, so it is part of the data hashed below.
                fd_data.allPackagesHash = LastInstalledAppHash.getCurrentHash(context)
                fraudDetectionBootup.storeDataToLocalStorage(fd_data)
            }

            // Serializing and then parsing again gives a separate object, so clearing fields on
            // tempData leaves fd_data unchanged.
            val json_string = fd_data?.let { fraudDetectionBootup.convertFDdataToJSONstring(it) }
            var allDataHash: String? = null
            if (json_string != null){
                val tempData = fraudDetectionBootup.convertStringToFDdata(json_string)
                // removing the fields set during runtime
                tempData?.apply {
                    sdkHashString.result = null
                    apkSignature.result = null
                    hmacKey = null
                    // Per-run values are cleared or fixed to a constant, so the hash depends only
                    // on persistent fields. The previous allDataHash is cleared so it does not
                    // feed into the new one.
                    workerSessionId = BOOL_STATUS.UNKNOWN.toString()
                    this.allDataHash = null
                    appSessionId = null
                }

                if (tempData != null) {
                    // The hash is taken over tempData.toString(), so it changes if that string
                    // format changes.
                    allDataHash = HelperFuntions.hash(tempData.toString().toByteArray())
                }

            }
            if (allDataHash != null){
                fd_data?.allDataHash = allDataHash
                if (fd_data != null) {
                    fraudDetectionBootup.storeDataToLocalStorage(fd_data)
                }
            }
            // onSuccess is called even when no stored data was found.
            fraudDetectionBootup.onSuccess()

            println("FSDK Success done")
            Result.success()
        } catch (e: Throwable){
            FraudDetectionBootup(context).onFailed(e.toString())
            Result.failure()
        }
    }
}

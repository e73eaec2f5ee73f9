/*
 * Reports the device MAC address from NetworkDetails as JSON under networkDetails in the worker
 * output.
 */
package com.fenvorio.fraudsdk.workmanager.workers

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.fenvorio.fraudsdk.BOOL_STATUS
import com.fenvorio.fraudsdk.NETWORK_DETAILS_TYPE
import com.fenvorio.fraudsdk.features.NetworkDetails
import com.google.gson.GsonBuilder

class NetworkDetailWorker ( private val context: Context, workerParams : WorkerParameters):
    Worker(context,workerParams) {
    override fun doWork(): Result {
       return try {
            val networkDetail  = NetworkDetails(context)
            // The first field is always UNKNOWN and the second is always null here; only the MAC
            // address is filled in.
            val networkDetailObject  = NETWORK_DETAILS_TYPE(BOOL_STATUS.UNKNOWN,
                    null, networkDetail.getMacAddress())
            val gson = GsonBuilder().disableHtmlEscaping().create()
            val data  = workDataOf(
                "networkDetails" to gson.toJson(networkDetailObject)
            )
            Result.success(data)
        }catch (throwable: Throwable){
            // Failures are also returned as success, with the message under networkDetailsError.
            Result.success(workDataOf("networkDetailsError" to throwable.toString()))
        }
    }
}

/*
 * Gathers DEVICE_DETAIL_TYPE from DeviceDetails and serialises it with Gson under "deviceDetails",
 * or writes the exception text under "deviceDetailsError" on any throw; success is returned either
 * way, and Catch parses the JSON back into the same type.
 */
package com.fenvorio.fraudsdk.workmanager.workers

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.fenvorio.fraudsdk.DEVICE_DETAIL_TYPE
import com.fenvorio.fraudsdk.features.DeviceDetails
import com.google.gson.Gson
import com.google.gson.GsonBuilder

/**
 * Worker for fetching device details
 * */
internal class DeviceDetailWorker(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {
    private var context = appContext
    override fun doWork(): Result {
        return try {
            val deviceDetails= DeviceDetails(context)
            val deviceDetailsObj:DEVICE_DETAIL_TYPE =deviceDetails.getDeviceDetails()
            val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
            val result: String =gson.toJson(deviceDetailsObj)

            val outputData = workDataOf(
                "deviceDetails" to result
            )
            Result.success(outputData)
        }catch (e:Throwable){
            val outputData = workDataOf(
                "deviceDetailsError" to e.toString()
            )

            Result.success(outputData)
        }

    }
}

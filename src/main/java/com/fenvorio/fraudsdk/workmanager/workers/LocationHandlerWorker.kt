/*
 * Runs CurrentLocation's lookup once and returns the details as JSON under userLocationDetails in
 * the worker's output data.
 */
package com.fenvorio.fraudsdk.workmanager.workers

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.fenvorio.fraudsdk.features.LocationHandler.CurrentLocation
import com.google.gson.GsonBuilder

class LocationHandlerWorker(private val context: Context, workerParams : WorkerParameters):
    Worker(context, workerParams) {
    override fun doWork(): Result {
        return try {
            val currentLocation  = CurrentLocation(context)
            val locationDetails  = currentLocation.getLocationDetails()
            val dataGson = GsonBuilder().disableHtmlEscaping().create()
            val data  = workDataOf(
                "userLocationDetails" to dataGson.toJson(locationDetails)
            )
            Result.success(data)
        }catch (throwable: Throwable){
            // Errors still return Result.success, with the message under userLocationDetailsError
            // instead, so the work is never marked failed and consumers must check which key is
            // present.
            Result.success(workDataOf("userLocationDetailsError" to throwable.toString()))
        }
    }
}

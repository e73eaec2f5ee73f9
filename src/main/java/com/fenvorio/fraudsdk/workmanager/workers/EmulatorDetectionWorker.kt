/*
 * Runs EmulatorDetector and emits its EMULATOR_PARAMETERS_TYPE as Gson JSON under "isEmulator", or
 * the exception text under "isEmulatorError". It returns success in both cases, and Catch stores
 * the parsed object unchanged.
 */
package com.fenvorio.fraudsdk.workmanager.workers

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.fenvorio.fraudsdk.EMULATOR_PARAMETERS_TYPE
import com.fenvorio.fraudsdk.features.EmulatorDetector
import com.google.gson.Gson
import com.google.gson.GsonBuilder

//Worker to detect whether the device is an emulator or not
internal class EmulatorDetectionWorker(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {
    override fun doWork(): Result {
        return try {
            // EmulatorDetector takes no Context, so this worker keeps no context field.
            val emulatorDetector= EmulatorDetector()
            val emulatorParams:EMULATOR_PARAMETERS_TYPE =emulatorDetector.getEmulatorParams()
            val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
            val result: String =gson.toJson(emulatorParams)
            val outputData = workDataOf(
                "isEmulator" to result
            )
            Result.success(outputData)
        }catch (e:Throwable){
            val outputData = workDataOf(
                "isEmulatorError" to e.toString()
            )

            Result.success(outputData)
        }

    }
}

/*
 * WorkManager worker that reads a serialized request string from its input, parses it with
 * FraudDetectionBootup and, when the required fields and the base URL are set, has Store run SDK
 * and APK validation against URLs built from environment properties. Validation is skipped once
 * successCounter is above zero, unless a new app install is flagged. Missing fields and any thrown
 * error are reported through onCPFailed. Every path returns success and passes the same request
 * string on as output data.
 */
package com.fenvorio.fraudsdk.workmanager.workers

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.fenvorio.fraudsdk.FraudDetectionBootup
import com.fenvorio.fraudsdk.LoadEnvironmentProperties
import com.fenvorio.fraudsdk.StoreLoader.Store

class StoreLoaderWorker(private val context : Context,workerParams: WorkerParameters): Worker(context,workerParams){
    override fun doWork(): Result {
        val requestString = inputData.getString("requestString")
        try {

            val fraudDetectionBootup = FraudDetectionBootup(context)

            println("FSDK CPP invocked")

            //start SDK validation which will start and manage Store Loader

            if (requestString != null) {
                // A failed parse throws here. The catch below reports it through onCPFailed and
                // still returns success.
                val fd_data = fraudDetectionBootup.convertStringToFDdata(requestString) ?: throw Exception("fd data not found")

                val releaseVersion = fd_data.releaseVersion
                val workerSessionId = fd_data.workerSessionId
                val brand = fd_data.brand
                // Each lookup builds a fresh LoadEnvironmentProperties for the same build_env.
                // Only the base URL is required; the two signature paths may be null and are
                // checked separately below.
                val path = LoadEnvironmentProperties(context, fd_data.build_env).getProps("baseurl")
                val path2 = LoadEnvironmentProperties(context, fd_data.build_env).getProps("apkSigPath")
                val path3 = LoadEnvironmentProperties(context, fd_data.build_env).getProps("sdkSigPath")
                val hmacKey = fd_data.hmacKey
                val accessKey = fd_data.accessKey

                // All six values must be non-null, or the run is treated as a configuration error.
                if( releaseVersion != null  &&
                        workerSessionId != null &&
                        brand != null &&
                        path != null &&
                        hmacKey != null &&
                        accessKey != null
                ){

                    // For example, successCounter 1 with no new install logs and skips both
                    // validations. Counter 0, or any counter with a new install, runs them.
                    if (fd_data.successCounter > 0 && !fd_data.isAnyNewAppInstalled){
                        println("FSDK CPP Bypassed counter: ${fd_data.successCounter} isAnyNewAppInstalled : ${fd_data.isAnyNewAppInstalled}")
                    }
                    else {

                        val storeLoader =  Store(context)

                        println("FSDK Store Loader invocked")

                        //start validation only if the path is configured
                        if (path3 != null){
                            // The URL is plain concatenation of the base URL and the relative
                            // path, with no separator added.
                            val sdkPath = path + path3
                            println("FSDK CPP SDK VALIDATION invocked")

                            // SDK validation is started before APK validation. Each runs only when
                            // its own path property is set.
                            storeLoader.startSDKvalidation(
                                phoneBrand = brand,
                                url_path = sdkPath,
                                releaseVersion = releaseVersion,
                                hmacKey = hmacKey,
                                token = accessKey,
                                workerSessionId = workerSessionId
                            )
                        }

                        if (path2 != null){
                            val apkPath = path + path2
                            println("FSDK CPP APK VALIDATION invocked")
                            storeLoader.startAPKvalidation(
                                phoneBrand = brand,
                                url_path = apkPath,
                                releaseVersion = releaseVersion,
                                hmacKey = hmacKey,
                                token = accessKey,
                                workerSessionId = workerSessionId
                            )
                        }
                    }

                }
                else {
                    // Only the presence of hmacKey and accessKey is logged, not their values.
                    println("FSDK CPP CONFIG ERROR: ${releaseVersion} ${workerSessionId} ${brand} ${path} ${hmacKey != null} ${accessKey != null}")

                    FraudDetectionBootup(context).onCPFailed("FD system properties not set properly")
                }
            }

            // When the input had no requestString, this output carries null.
            val outputData = workDataOf("requestString" to requestString)
            return Result.success(outputData)

        } catch (e : Throwable){
            println("FSDK Store Loader Error: $e")
            FraudDetectionBootup(context).onCPFailed(e.toString())
            val outputData = workDataOf("requestString" to requestString)
            // Errors still return success, so work chained after this worker is not cancelled by a
            // failure.
            return Result.success(outputData)
        }

    }
}

/*
 * Prepares the stored fraud-detection record for a new worker run. It loads the record through
 * FraudDetectionBootup, marks the worker manager as running, adds the app's version name and code
 * and a fresh session id, then reads baseurl, hMacPath, accessKey and brand for the record's build
 * environment. With those values it asks HttpRequestHandler for the HMAC key and mKey, checks
 * LastInstalledAppHash, and writes the record back only at the end. The root and SDK signature
 * workers in this package later read hmacKey and isAnyNewAppInstalled from that stored record.
 */
package com.fenvorio.fraudsdk.workmanager.workers

import android.content.Context
import android.os.Build
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.fenvorio.fraudsdk.BOOL_STATUS
import com.fenvorio.fraudsdk.FraudDetectionBootup
import com.fenvorio.fraudsdk.LoadEnvironmentProperties
import com.fenvorio.fraudsdk.WORKER_MANAGER_STATUS
import com.fenvorio.fraudsdk.helpers.HelperFuntions
import com.fenvorio.fraudsdk.helpers.HttpRequestHandler
import com.fenvorio.fraudsdk.helpers.LastInstalledAppHash

class InitWorker(private val context : Context, workerParams : WorkerParameters):
    Worker(context, workerParams) {

    override fun doWork(): Result {

        try {
            val fraudDetectionBootup = FraudDetectionBootup(context)
            var fdData = fraudDetectionBootup.getDataFromLocalStorage()
            fdData.workManagerStatus= WORKER_MANAGER_STATUS.RUNNING

            // get release name and releae version
            val releaseName= context.packageManager.getPackageInfo(context.packageName, 0).versionName

            val releaseCode = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
            } else {
                context.packageManager.getPackageInfo(context.packageName, 0).versionCode
            }

            // store the values in the data
            fdData.releaseName  = releaseName?:BOOL_STATUS.UNKNOWN.toString()
            fdData.releaseVersion = releaseCode.toString()

            // put worker session id
            fdData.workerSessionId = HelperFuntions.randomID()

                    // getting system properties
                    val baseurl = LoadEnvironmentProperties(context, fdData.build_env).getProps("baseurl")
                    val hmacPath = LoadEnvironmentProperties(context, fdData.build_env).getProps("hMacPath")
                    val accessKey = LoadEnvironmentProperties(context, fdData.build_env).getProps("accessKey")
                    val brand = LoadEnvironmentProperties(context, fdData.build_env).getProps("brand")


                    // The checks run in this order, and the first missing property ends the run
                    // with Result.failure before any key request; the stored error names the
                    // missing property, and storeDataToLocalStorage is never reached.
                    if(baseurl == null){
                        fraudDetectionBootup.setWorkManagerError("baseurlFD system properties not set properly")
                        return Result.failure()
                    }
                    if(hmacPath == null){
                        fraudDetectionBootup.setWorkManagerError("hMacPathFD system properties not set properly")
                        return Result.failure()
                    }

                    if(brand == null){
                        fraudDetectionBootup.setWorkManagerError("brandFD system properties not set properly")
                        return Result.failure()
                    }

                    if(accessKey == null){
                        fraudDetectionBootup.setWorkManagerError("accessKeyFD system properties not set properly")
                        return Result.failure()
                    }

            // put brand
            fdData.brand = brand

            // put accesskey
            fdData.accessKey = accessKey

            val httpRequestHandler = HttpRequestHandler()
            // The request uses the release version and session id set above, so those assignments
            // must come first; any exception it throws lands in the catch below.
            val cryptokey = httpRequestHandler.gethmacKey(
                fdData.releaseVersion,
                fdData.workerSessionId,
                fdData.brand,
                baseurl,
                hmacPath,
                accessKey,
                fdData.serverApiVerssion,
            )

            // put the hmac key and mkey in the data
            fdData.hmacKey = cryptokey.hmacKey
            fdData.mKey  = cryptokey.mKey

            fdData.isAnyNewAppInstalled = LastInstalledAppHash.isDifferent(context, fdData)

            // update fraud data
            fraudDetectionBootup.storeDataToLocalStorage(fdData)

            // Success is reported only after the record has been stored.
            return Result.success()
        }catch (throwable: Throwable){
            // fraudDetectionBootup is scoped to the try block, so a new instance reports the error,
            // including one thrown by the key request.
            FraudDetectionBootup(context).onFailed(throwable.toString())
            return Result.failure()
        }



    }
}

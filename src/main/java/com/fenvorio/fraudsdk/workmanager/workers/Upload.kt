/*
 * Worker that parses the request string and strips keys, hashes and placeholder IDs from it. It
 * encrypts the resulting JSON with mKey and posts it, together with the release and SDK versions,
 * to a versioned data URL using workerSessionId and accessKey. It then advances successCounter.
 * When the memDump property is "ON", it stops the profiler and posts its stats for the first two
 * counts. Otherwise it sets the counter straight to 3. Both helpers re-parse the original request
 * string and overwrite local storage with it. Errors go to onFailed and yield failure.
 */
package com.fenvorio.fraudsdk.workmanager.workers

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.fenvorio.fraudsdk.BOOL_STATUS
import com.fenvorio.fraudsdk.FraudDetectionBootup
import com.fenvorio.fraudsdk.LoadEnvironmentProperties
import com.fenvorio.fraudsdk.MEM_DUMP_DATA
import com.fenvorio.fraudsdk.Profiling.AppProfiler
import com.fenvorio.fraudsdk.SESSION_ID_NOT_SET
import com.fenvorio.fraudsdk.helpers.EncryptMessageAes
import com.fenvorio.fraudsdk.helpers.HttpRequestHandler
import com.google.gson.GsonBuilder

class Upload(private val context: Context, workerParams: WorkerParameters):
Worker(context,workerParams) {

    /**
     * Despite its name, this sets the counter directly to 3. That stops further counter updates in
     * doWork, and it makes StoreLoaderWorker skip validation unless a new install is flagged.
     */
    private fun incrementCounter(requestString : String){
        val fraudDetectionBootup = FraudDetectionBootup(context)
        val fd_data = fraudDetectionBootup.convertStringToFDdata(requestString)
        if (fd_data != null) {
            fd_data.successCounter = 3
            println("FSDK (fun incrementCounter) successCounter incremented : ${fd_data.successCounter}")
            fraudDetectionBootup.storeDataToLocalStorage(fd_data)
        }
    }

    /**
     * Returns null when the request string cannot be parsed. Otherwise it returns the JSON payload
     * without access keys, hashes or mKey.
     */
    private fun refactorUploadData(requestString : String): String?{
        val fraudDetectionBootup = FraudDetectionBootup(context)
        val fd_data = fraudDetectionBootup.convertStringToFDdata(requestString)

        // removing the fields set during runtime
        var upload_data_string : String? = null
        if (fd_data != null) {
            fd_data.accessKey = null
            fd_data.allDataHash = null
            fd_data.allPackagesHash = null
            fd_data.apkSignatureWithoutHM = null
            fd_data.hmacKey = null
            fd_data.sdkHashStringWithoutHM = null
            fd_data.mKey = null
            // The placeholder values SESSION_ID_NOT_SET and UNKNOWN are sent as null rather than
            // as literal IDs.
            if (fd_data.userId == SESSION_ID_NOT_SET || fd_data.userId == BOOL_STATUS.UNKNOWN.toString()){
                fd_data.userId = null
            }
            if (fd_data.appSessionId == SESSION_ID_NOT_SET){
                fd_data.appSessionId = null
            }
            upload_data_string = fraudDetectionBootup.convertFDdataToJSONstring(fd_data)
            // The full payload is logged only when print_logs is set.
            if (fd_data.print_logs) println("FSDK Upload: $upload_data_string")
        }
        return upload_data_string
    }

    /**
     * The profiler is stopped on every call. Counter 0 records the stats as all_workers along with
     * memDumpDuration, and counter 1 records them as less_cpu_intense_workers. Only these two
     * counts post, and only when accessKey is set. For example, counter 2 posts nothing and stores
     * 3. Exceptions are printed and do not fail the worker.
     */
    private fun stopMemDump(requestString: String){
        try {
            val fraudDetectionBootup = FraudDetectionBootup(context)
            val fd_data = fraudDetectionBootup.convertStringToFDdata(requestString)
            if (fd_data != null ) {
                val counter = fd_data.successCounter

                //stop mem dump
                val memDumpData = MEM_DUMP_DATA()
                val stats = AppProfiler.stop()
                memDumpData.installationId = stats.installationId
                when(counter) {
                    0 -> {
                        memDumpData.all_workers = stats
                        fd_data.memDumpDuration = stats.maxDuration
                    }
                    1 -> {
                        memDumpData.less_cpu_intense_workers = stats
                    }
                }
                // only 1st and 2nd event is considered for mem dump
                if (counter == 0 || counter == 1){
                    val workerSessionId = fd_data.workerSessionId
                    val auth_token = fd_data.accessKey
                    // The URL is the base URL concatenated with memDumpPath, with no separator
                    // added.
                    val mem_url = LoadEnvironmentProperties(context,fd_data.build_env).getProps("baseurl") + LoadEnvironmentProperties(context,fd_data.build_env).getProps("memDumpPath")
                    if (auth_token != null) HttpRequestHandler().postMemDump(mem_url,memDumpData,requestId=workerSessionId,accessKey=auth_token)
                }
                //increment counter
                fd_data.successCounter += 1
                println("FSDK (fun stopMemDump) successCounter incremented : ${fd_data.successCounter}")
                fraudDetectionBootup.storeDataToLocalStorage(fd_data)
            }
        }
        catch (e:Exception){
            println(e.stackTrace)
        }
    }
    override fun doWork(): Result {
        return try {
            println("FSDK upload started")
            val requestString = inputData.getString("requestString") ?: throw Exception("fd data not found")
            // refactor the data

            val fraudDetectionBootup = FraudDetectionBootup(context)
            val fd_data = fraudDetectionBootup.convertStringToFDdata(requestString) ?: throw Exception("fd data not found")
            // workerSessionId is required because it is sent as the request id.
            val workerSessionId = fd_data.workerSessionId ?: throw Exception("fd data not found")
            val requestHandler = HttpRequestHandler()

            // A missing access key fails the worker before any payload is built or the counter is
            // touched.
            if (fd_data.accessKey == null){
                FraudDetectionBootup(context).onFailed("accessKeyFD system properties not set properly")
                return Result.failure()
            }
            // The payload comes from a separate parse, so fd_data here still holds the mKey and
            // accessKey used below.
            val upload_data_string = refactorUploadData(requestString)
            //upload data
            if (upload_data_string != null && fd_data.mKey != null){


                // The payload is encrypted with mKey, which refactorUploadData removed from the
                // payload itself.
                val encrypted_data_string = EncryptMessageAes.encrypt(upload_data_string, fd_data.mKey!!)

                val libBaseUrl = LoadEnvironmentProperties(context, fd_data.build_env).getProps("baseurl")
                val apiPathString = LoadEnvironmentProperties(context, fd_data.build_env).getProps("datapath")
                // For example, serverApiVerssion 2 gives baseurl + "/v2" + datapath.
                val request_push_url = libBaseUrl + "/v" + fd_data.serverApiVerssion + apiPathString

                // request post
                val requestData = REUQEST_DATA_STRING_V2(
                    data = encrypted_data_string,
                    releaseVersion = fd_data.releaseVersion,
                    sdkVersion = fd_data.sdkVersion
                )
                // With HTML escaping disabled, characters such as '=' in the encrypted string are
                // not written as unicode escapes.
                val requestJson = GsonBuilder().disableHtmlEscaping().create().toJson(requestData)
                requestHandler.post(url = request_push_url,
                    json = requestJson,
                    requestId = workerSessionId,
                    accessKey = fd_data.accessKey!!)
            }
            else {
                // A missing payload or mKey only logs here; the counter below still advances.
                println("FSDK upload error: requestDataString is empty")
            }
            // Both branches are skipped once the input's counter reaches 3.
            if ((LoadEnvironmentProperties(context, fd_data.build_env).getProps("memDump")=="ON") && (fd_data.successCounter < 3)){
                stopMemDump(requestString)
            }
            else if (fd_data.successCounter < 3){
                incrementCounter(requestString)
            }
            Result.success()

        } catch (e : Throwable){
            FraudDetectionBootup(context).onFailed(e.toString())
            println("FSDK upload error")
            println("FSDK upload $e")
            Result.failure()

        }
    }
}

/*
 * Merges the outputs of the separate check workers into the stored FD_DATA_TYPE record and saves
 * it. doWork first loads the current record through FraudDetectionBootup. For each check it reads
 * a result key from inputData and falls back to the matching "...Error" key when the result is
 * missing, wrapping either one in an FD_DATA_DETAIL_TYPE marked SUCCEEDED or FAILED. Once every
 * field is set, it marks workManagerStatus as SUCCESS, stores the record and returns its JSON
 * under "requestString". Any throw along the way is reported through onFailed and ends the work as
 * failed.
 */
package com.fenvorio.fraudsdk.workmanager.workers

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.fenvorio.fraudsdk.APP_CLONING_DETAILS_TYPE
import com.fenvorio.fraudsdk.BOOL_STATUS
import com.fenvorio.fraudsdk.DEVICE_DETAIL_TYPE
import com.fenvorio.fraudsdk.DEVICE_FINGERPRINT_TYPE
import com.fenvorio.fraudsdk.EMULATOR_PARAMETERS_TYPE
import com.fenvorio.fraudsdk.FD_DATA_DETAIL_TYPE
import com.fenvorio.fraudsdk.FD_DATA_TYPE
import com.fenvorio.fraudsdk.FraudDetectionBootup
import com.fenvorio.fraudsdk.HMAC_DATA_TYPE
import com.fenvorio.fraudsdk.NETWORK_DETAILS_TYPE
import com.fenvorio.fraudsdk.USER_LOCATION_TYPE
import com.fenvorio.fraudsdk.WORKER_MANAGER_STATUS
import com.fenvorio.fraudsdk.WORKER_STATUS
import com.google.gson.Gson
import com.google.gson.GsonBuilder

/**
 * Worker use to store all the FDdata into localStorage
 * */
internal  class Catch(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {
    /**
     * Kept so that doWork can build a FraudDetectionBootup both on the normal path and in the
     * catch block.
     */
    private var context = appContext

    /**
     * Convert to BOOL_STATUS
     * */
    fun convertIntoBoolStatus(status:String?): BOOL_STATUS {
        // Matches only the exact text that BOOL_STATUS.YES or NO gives from toString(), so any
        // other text, including null, gives UNKNOWN; DebugCheckWorker writes
        // debugStatus.toString(), so its value round-trips unchanged.
        if(status==BOOL_STATUS.YES.toString())return BOOL_STATUS.YES
            else if(status==BOOL_STATUS.NO.toString())return BOOL_STATUS.NO
        else return BOOL_STATUS.UNKNOWN
    }
    /**
     * The keys read here match those the check workers write, such as "isDebugable" from
     * DebugCheckWorker and "deviceDetails" from DeviceDetailWorker, so a renamed key on either
     * side makes that field FAILED.
     */
    override fun doWork(): Result {
        return try {
            println("FSDK caching started")
            // The existing record is loaded first, so fields this worker never assigns, such as
            // print_logs, keep their loaded values in the object that is stored.
            val fdBootup=FraudDetectionBootup(context)
            val fdData: FD_DATA_TYPE =fdBootup.getDataFromLocalStorage()

            /**
             * network information
             */
            val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
            val networkDetails= FD_DATA_DETAIL_TYPE<NETWORK_DETAILS_TYPE>()
            // A missing result key means the producing worker caught an exception and wrote only
            // its error key.
            val networkDetailsStr = inputData.getString("networkDetails")
            if(networkDetailsStr!=null) {

                // The parsed object is rebuilt rather than stored as is, so isFast goes through
                // convertIntoBoolStatus via its text; for example, a null isFast becomes "null"
                // and is stored as UNKNOWN.
                val networkDetailsObj = gson.fromJson(
                   networkDetailsStr,
                    NETWORK_DETAILS_TYPE::class.java
                )
                networkDetails.result=NETWORK_DETAILS_TYPE(
                    convertIntoBoolStatus(networkDetailsObj.isFast.toString()),
                    networkDetailsObj.type,
                    networkDetailsObj.macAddress
                )
                networkDetails.workerStatus=WORKER_STATUS.SUCCEEDED
            }else{
                // The error text may itself be null if neither key is present, but the field is
                // still marked FAILED.
                networkDetails.error=inputData.getString("networkDetailsError")
                networkDetails.workerStatus=WORKER_STATUS.FAILED
            }
            fdData.networkDetails=networkDetails

            val emulatorParams= FD_DATA_DETAIL_TYPE<EMULATOR_PARAMETERS_TYPE>()
            val emulatorParamsStr = inputData.getString("isEmulator")
            if(emulatorParamsStr!=null){
                // Unlike network details, the emulator parameters are stored exactly as parsed,
                // with no field conversion.
                val emulatorParamsObj=gson.fromJson(emulatorParamsStr,EMULATOR_PARAMETERS_TYPE::class.java)
                emulatorParams.result=emulatorParamsObj
                emulatorParams.workerStatus=WORKER_STATUS.SUCCEEDED
            }
            else{
                emulatorParams.error=inputData.getString("isEmulatorError")
                emulatorParams.workerStatus=WORKER_STATUS.FAILED
            }
            fdData.emulatorParams=emulatorParams
            /**
             * Rooted
             * */
            val isRooted = FD_DATA_DETAIL_TYPE<BOOL_STATUS>()
            val isRootedStr = inputData.getString("isRooted")
            if(isRootedStr==null){
                isRooted.error=inputData.getString("isRootedError")
                isRooted.workerStatus=WORKER_STATUS.FAILED
            }else{
                // Any text other than the YES or NO forms is stored as UNKNOWN but still counts as
                // SUCCEEDED.
                isRooted.result = convertIntoBoolStatus(isRootedStr)
                isRooted.workerStatus=WORKER_STATUS.SUCCEEDED
            }
            fdData.isRooted=isRooted

            /**
             * Debuggable
             * */
            val isDebugable = FD_DATA_DETAIL_TYPE<BOOL_STATUS>()
            val isDebugableStr = inputData.getString("isDebugable")
            if(isDebugableStr==null){
                isDebugable.error=inputData.getString("isDebugableError")
                isDebugable.workerStatus=WORKER_STATUS.FAILED
            }else{
                // DebugCheckWorker writes UNKNOWN when its check returns null, and that value is
                // kept here with a SUCCEEDED status.
                isDebugable.result = convertIntoBoolStatus(isDebugableStr)
                isDebugable.workerStatus=WORKER_STATUS.SUCCEEDED
            }
            fdData.isDebugable=isDebugable

            /**
             * Installer: a side-loaded app has none, so only the error key marks a failure.
             * */
            val installer = FD_DATA_DETAIL_TYPE<String>()
            // Because FetchInstallerWorker can write a null "installer", the result may be null
            // while the status is SUCCEEDED.
            val installerError = inputData.getString("installerError")
            if(installerError!=null){
                installer.error=installerError
                installer.workerStatus=WORKER_STATUS.FAILED
            }else{
                installer.result=inputData.getString("installer")
                installer.workerStatus=WORKER_STATUS.SUCCEEDED
            }
            fdData.installer=installer

            /**
             * Device_details
             * */
            val deviceDetails= FD_DATA_DETAIL_TYPE<DEVICE_DETAIL_TYPE>()
            val deviceDetailsStr = inputData.getString("deviceDetails")
            if(deviceDetailsStr==null){
                deviceDetails.error=inputData.getString("deviceDetailsError")
                deviceDetails.workerStatus=WORKER_STATUS.FAILED
            }else{
                val deviceDetailsObj = gson.fromJson(
                    deviceDetailsStr,
                    DEVICE_DETAIL_TYPE::class.java
                )
                deviceDetails.result=deviceDetailsObj
                deviceDetails.workerStatus=WORKER_STATUS.SUCCEEDED
            }
            fdData.deviceDetails=deviceDetails
            /**
             * userLocationDetails
             * */
            val userLocationDetails= FD_DATA_DETAIL_TYPE<USER_LOCATION_TYPE>()
            val userLocationDetailsStr = inputData.getString("userLocationDetails")
            if(userLocationDetailsStr==null){
                userLocationDetails.error=inputData.getString("userLocationDetailsError")
                userLocationDetails.workerStatus=WORKER_STATUS.FAILED
            }else{
                val userLocationDetailsObj = gson.fromJson(
                    userLocationDetailsStr,
                    USER_LOCATION_TYPE::class.java
                )
                userLocationDetails.result=userLocationDetailsObj
                userLocationDetails.workerStatus=WORKER_STATUS.SUCCEEDED
            }
            fdData.userLocation=userLocationDetails

            /**
             * APK signature
             * */
            val apkSig= FD_DATA_DETAIL_TYPE<String>()
            val apkSigStr = inputData.getString("apkSignature")
            if(apkSigStr==null){
                apkSig.error=inputData.getString("apkSignatureError")
                apkSig.workerStatus=WORKER_STATUS.FAILED
            }else{
                // The value is an HMAC_DATA_TYPE JSON: hmac becomes the detail result and raw goes
                // to apkSignatureWithoutHM; on failure, apkSignatureWithoutHM keeps whatever value
                // was loaded from storage.
                val apkSigStrObj= gson.fromJson(apkSigStr,
                    HMAC_DATA_TYPE::class.java)
                apkSig.result=apkSigStrObj.hmac
                fdData.apkSignatureWithoutHM=apkSigStrObj.raw
                apkSig.workerStatus=WORKER_STATUS.SUCCEEDED
            }
            fdData.apkSignature=apkSig


            /**
             * deviceFingerPrint
             * */
            val deviceFingerPrint= FD_DATA_DETAIL_TYPE<DEVICE_FINGERPRINT_TYPE>()
            val deviceFingerPrintStr = inputData.getString("deviceFingerprint")
            if(deviceFingerPrintStr == null){
                deviceFingerPrint.error=inputData.getString("deviceFingerprintError")
                deviceFingerPrint.workerStatus=WORKER_STATUS.FAILED
            }else{
                val deviceFingerPrintStrObj = gson.fromJson(deviceFingerPrintStr, DEVICE_FINGERPRINT_TYPE::class.java)
                 deviceFingerPrint.result=deviceFingerPrintStrObj
                deviceFingerPrint.workerStatus=WORKER_STATUS.SUCCEEDED
            }
            fdData.deviceFingerprint=deviceFingerPrint

            /**
             * sdkHashString
             * */
            val sdkHashString= FD_DATA_DETAIL_TYPE<String>()
            val sdkHashStringVal = inputData.getString("sdkHashString")
            if(sdkHashStringVal==null){
                sdkHashString.error=inputData.getString("sdkHashStringError")
                sdkHashString.workerStatus=WORKER_STATUS.FAILED
            }else{
                // This follows the same split as the APK signature: hmac goes in the detail result
                // and raw goes in sdkHashStringWithoutHM, which is left as loaded if the key is
                // missing.
                val sdkHashStringObj= gson.fromJson(sdkHashStringVal,
                    HMAC_DATA_TYPE::class.java)
                sdkHashString.result=sdkHashStringObj.hmac
                fdData.sdkHashStringWithoutHM=sdkHashStringObj.raw
                sdkHashString.workerStatus=WORKER_STATUS.SUCCEEDED
            }
            fdData.sdkHashString=sdkHashString

            // App-cloning details here..
            val appCloningDetails= FD_DATA_DETAIL_TYPE<APP_CLONING_DETAILS_TYPE>()
            val appCloningDetailsStr = inputData.getString("appCloningDetails")
            // The JSON is parsed before any null check; Gson returns null for a null or empty
            // string, which is how a missing key reaches the FAILED branch below.
            val appCloningDetailsObj = gson.fromJson(appCloningDetailsStr, APP_CLONING_DETAILS_TYPE::class.java)
            appCloningDetails.result=appCloningDetailsObj
            appCloningDetails.workerStatus=WORKER_STATUS.SUCCEEDED

            // The SUCCEEDED status set above is overwritten here, so the order of these two steps
            // decides the final status.
            if(appCloningDetailsObj==null){
                appCloningDetails.error=inputData.getString("appCloningDetailsError")
                appCloningDetails.workerStatus=WORKER_STATUS.FAILED
            }
            fdData.appCloningDetails=appCloningDetails

            //cached
            fdData.workManagerStatus=WORKER_MANAGER_STATUS.SUCCESS
            // The status is set before storing so that the saved record, not only the returned
            // JSON, shows success.
            fdBootup.storeDataToLocalStorage(fdData)

            //output data
            val responseString = fdBootup.convertFDdataToJSONstring(fdData)
            System.out.println("FSDK caching done")
            // The whole serialised record is printed only when the loaded record's print_logs flag
            // is set.
            if(fdData.print_logs){
                System.out.println("FSDK Cached: "+responseString)
            }
            val outputData = workDataOf(
                "requestString" to responseString
            )
            Result.success(outputData)
        } catch (e: Throwable) {
            // Any throw, including a Gson parse error on one malformed key, abandons every field,
            // so nothing is stored; unlike the check workers, this worker reports Result.failure.
            FraudDetectionBootup(context).onFailed(e.toString())
            System.out.println("FSDK caching error")
            System.out.println("FSDK caching "+e)
            Result.failure()

        }
    }
}

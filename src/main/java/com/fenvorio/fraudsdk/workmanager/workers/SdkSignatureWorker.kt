/*
 * Produces the SDK signature string and signs it with the HMAC key kept in the stored record. The
 * signature is read from storage when the earlier run qualifies, and is otherwise computed by
 * SdkSignatureValidation. The output under sdkHashString is JSON holding both the signature and
 * the raw string.
 */
package com.fenvorio.fraudsdk.workmanager.workers

import android.content.Context
import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.fenvorio.fraudsdk.BOOL_STATUS
import com.fenvorio.fraudsdk.FraudDetectionBootup
import com.fenvorio.fraudsdk.HMAC_DATA_TYPE
import com.fenvorio.fraudsdk.WORKER_STATUS
import com.fenvorio.fraudsdk.features.SdkSignatureValidation
import com.fenvorio.fraudsdk.helpers.Encrypt
import com.google.gson.GsonBuilder
import java.nio.charset.Charset

class SdkSignatureWorker(private val context: Context,workerParams : WorkerParameters):
        Worker(context,workerParams) {

    override fun doWork(): Result {
        return try {
                // get the data from local storgae
                var sdkHashString : String?
                var fraudDetectionBootup = FraudDetectionBootup(context)
                var fdData = fraudDetectionBootup.getDataFromLocalStorage()
                // This follows the same reuse rule as the root check: an earlier success, the
                // stored sdkHashString status SUCCEEDED, a stored unsigned string, and no new app
                // installed.
                if(fdData.successCounter > 0 && fdData.sdkHashString.workerStatus == WORKER_STATUS.SUCCEEDED &&
                    fdData.sdkHashStringWithoutHM != null && !fdData.isAnyNewAppInstalled){
                    sdkHashString = fdData.sdkHashStringWithoutHM!!
                }else{
                    sdkHashString = SdkSignatureValidation(context).getSdkSignature()
                }

                  val hmacKey = fdData.hmacKey
                  // The key must be neither null nor the UNKNOWN text; otherwise no signing
                  // happens and the output carries only sdkHashStringError.
                  if(hmacKey!= BOOL_STATUS.UNKNOWN.toString() && hmacKey != null ){
                      // The string's UTF-8 bytes are what get signed.
                      val hmacsign = Encrypt.createHmacSha256(sdkHashString!!.toByteArray(Charset.forName("UTF-8")), hmacKey)
                      val dataObj = HMAC_DATA_TYPE(
                          hmac = hmacsign,
                          raw = sdkHashString
                      )
                      val dataGson = GsonBuilder().disableHtmlEscaping().create()
                      val data : Data  = workDataOf(
                          "sdkHashString" to dataGson.toJson(dataObj)
                      )
                      Result.success(data)
                  }else{
                      val data : Data  = workDataOf(
                          "sdkHashStringError" to "hmac key generation failed"
                      )
                      Result.success(data)
                  }

        }catch (throwable: Throwable){
            // Exceptions, including a null signature at the !! above, also return success with
            // sdkHashStringError.
            Result.success(workDataOf("sdkHashStringError" to throwable.toString()))
        }
    }
}

/*
 * Records a failure (last computed data, error text, request id and a creation timestamp) as JSON
 * in private shared preferences, and posts it to an error endpoint. catch() stores the current
 * record. checkAndSend() loads any stored record, copies its fields into this instance and calls
 * send(). send() builds the URL and access key from environment properties, posts the record, then
 * clears storage through onSuccess() unless keepStored is true. Any exception in send() falls back
 * to catch(), so a failed post leaves the record stored for a later checkAndSend().
 */
package com.fenvorio.fraudsdk.Logger

import android.content.Context
import android.content.SharedPreferences
import com.fenvorio.fraudsdk.BOOL_STATUS
import com.fenvorio.fraudsdk.LoadEnvironmentProperties
import com.fenvorio.fraudsdk.helpers.HelperFuntions
import com.fenvorio.fraudsdk.helpers.HttpRequestHandler
import com.google.gson.GsonBuilder

class ErrorLogger(appContext: Context, private var lastCalculatedData: String?, private var error: String?, requestId: String?) {
    private lateinit var sharedPreference: SharedPreferences
    private var timestamp: String
    private var requestId: String
    private var context: Context? = null
    private val FD_ERROR_PRERENCE_KEY = "FD_ERROR_PRERENCE_KEY"
    private val FD_ERROR_PREFERENCE_DATA = "FD_ERROR_PREFERENCE_DATA"


    init {
        context = appContext
        this.sharedPreference = context!!.getSharedPreferences(FD_ERROR_PRERENCE_KEY, Context.MODE_PRIVATE);
        this.timestamp = System.currentTimeMillis().toString()
        // Keeps the caller's request id unless it is null or equals the string form of
        // BOOL_STATUS.UNKNOWN; in those cases a fresh random id is used.
        this.requestId = if (requestId !=null && requestId != BOOL_STATUS.UNKNOWN.toString()) requestId else HelperFuntions.randomID()
    }

    /**
     * send() always passes a non-null record; a null record yields the literal text "No Data"
     * rather than JSON.
     */
    private fun convertFDErrordataToJSONstring(data: WORKER_FAILED_DATA_TYPE?): String {
        if (data != null) {
            val gson = GsonBuilder().disableHtmlEscaping().create()
            val jsonData = gson.toJson(data)
            return jsonData
        }
        return "No Data"
    }

    private fun convertStringToFDErrordata(value: String?): WORKER_FAILED_DATA_TYPE? {
        if (value != null) {
            val gson = GsonBuilder().disableHtmlEscaping().create()
            return gson.fromJson(value, WORKER_FAILED_DATA_TYPE::class.java)
        }
        return null
    }

    /**
     * onSuccess() stores null, which Gson writes as the text "null", so that text, like a missing
     * entry, means nothing is pending.
     */
    private fun getErrorDataFromLocalStorage(): WORKER_FAILED_DATA_TYPE? {
        val value = sharedPreference.getString(FD_ERROR_PREFERENCE_DATA, null);
        if (value != "null" && value != null) {
            return convertStringToFDErrordata(value)
        }
        return null
    }

    /**
     * commit() writes synchronously, so the record is persisted before catch() or onSuccess()
     * returns.
     */
    private fun storeErrorDataToLocalStorage(data: WORKER_FAILED_DATA_TYPE?) {
        val gson = GsonBuilder().disableHtmlEscaping().create()
        val json = gson.toJson(data);
        sharedPreference.edit().putString(FD_ERROR_PREFERENCE_DATA, json).commit()
    }

    fun catch() {
        val error_data = WORKER_FAILED_DATA_TYPE(lastCalculatedData, error, requestId, timestamp)
        storeErrorDataToLocalStorage(error_data)
    }

    /**
     * Copies the stored data, error and request id over this instance's values but not the stored
     * timestamp, so the resent record carries this instance's timestamp; a null stored request id
     * becomes the text "null".
     */
    fun checkAndSend(build_env : String) {
        val data = getErrorDataFromLocalStorage()
        if (data != null) {
            this.lastCalculatedData = data.lastCalculatedData;
            this.error = data.error
            this.requestId = data.requestId.toString()
            this.send(build_env = build_env)
        }
    }

    fun onSuccess() {
        storeErrorDataToLocalStorage(null);
    }

    fun send(keepStored: Boolean? = false, build_env : String) {
        try {
            val baseURL = LoadEnvironmentProperties(context!!, build_env).getProps("baseurl");
            val logsPath = LoadEnvironmentProperties(context!!, build_env).getProps("errorpath");
            val accessKey = LoadEnvironmentProperties(context!!, build_env).getProps("accessKey");

            // A missing property throws here and lands in catch(), which stores the record for a
            // later retry.
            if (baseURL == null || logsPath == null || accessKey == null) {
                throw Exception("FD system properties not set properly")
            }

            val HTTP_URL = "$baseURL$logsPath";
            val errorData: WORKER_FAILED_DATA_TYPE? = WORKER_FAILED_DATA_TYPE(lastCalculatedData, error, requestId, timestamp);

            HttpRequestHandler().post(HTTP_URL, convertFDErrordataToJSONstring(errorData), requestId, accessKey);
            // With keepStored true the stored record stays in place; otherwise storage is cleared
            // once the post call returns.
            if (keepStored == true) return
            this.onSuccess()  // resets the preferences
        } catch (e: Exception) {
            this.catch()
        }
    }
}

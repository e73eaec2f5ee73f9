/*
 * Keeps the SDK state as one JSON string in a private SharedPreferences file, and on each start
 * decides whether to report earlier errors, return early, run profiling or schedule work. start
 * loads that state, then fills in the installation id, environment and log flag. It then branches
 * on the stored work status and the executed-successfully flag, and otherwise marks the run
 * CALLED, saves, requests location and calls WorkHandler.taskExecuter. onFailed, onCPFailed,
 * setWorkManagerError and onSuccess update the same stored state, and all reads and writes go
 * through getDataFromLocalStorage and storeDataToLocalStorage.
 */
package com.fenvorio.fraudsdk

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper

import com.fenvorio.fraudsdk.Logger.ErrorLogger
import com.fenvorio.fraudsdk.Profiling.AppProfiler
import com.fenvorio.fraudsdk.features.LocationHandler.CurrentLocation
import com.fenvorio.fraudsdk.helpers.HelperFuntions
import com.fenvorio.fraudsdk.helpers.HttpRequestHandler
import com.fenvorio.fraudsdk.workmanager.WorkHandler
import com.google.gson.GsonBuilder

class FraudDetectionBootup(context: Context) {

  /**
   * Name of the preferences file.
   */
  private val FD_PRERENCE_KEY = "FD_PRERENCE_KEY"
  private val FD_EXECUTED_SUCCESSFULLY_KEY = "FD_EXECUTED_SUCCESSFULLY_KEY"
  /**
   * Key under which the whole FD_DATA_TYPE is stored as JSON.
   */
  private val FD_PREFERENCE_DATA = "FD_PREFERENCE_DATA";

  private var sharedPreference: SharedPreferences;

  private var appContext: Context = context;
  init {
    sharedPreference = context.getSharedPreferences(FD_PRERENCE_KEY, Context.MODE_PRIVATE);
  }

  /**
   * Copies only these five fields, so stored values such as accessKey, workerSessionId and
   * successCounter are not passed to the caller.
   */
  private fun getReturnData(fdDATA: FD_DATA_TYPE): FD_DATA_RETURN_TYPE {
    return FD_DATA_RETURN_TYPE(
      userId = fdDATA.userId,
      installationId = fdDATA.installationId,
      appSessionId = fdDATA.appSessionId,
      workManagerStatus = fdDATA.workManagerStatus,
      workManagerError = fdDATA.workManagerError
    );
  }

  /**
   * On any Throwable the catch calls onFailed, which stores FAILED and sends the error. It then
   * returns a fresh object whose status is FAILED, though its errorInfo is not among the copied
   * fields.
   */
  fun start(userId: String? = SESSION_ID_NOT_SET, appSessionId: String? = SESSION_ID_NOT_SET, build_env: String, print_mode: Boolean): FD_DATA_RETURN_TYPE {
    try {
      println("FSDK invocked")
      val FD_EXECUTED_SUCCESSFULLY = sharedPreference.getBoolean(FD_EXECUTED_SUCCESSFULLY_KEY, false)
      var FD_DATA = getDataFromLocalStorage();
      // The id is created once and kept by the save below, so later starts reuse it.
      if(FD_DATA.installationId == null){
        FD_DATA?.installationId = HelperFuntions.randomID();
      }
      // Any value except the dev string becomes prod, so "staging" is stored as prod.
      if(FD_DATA.build_env == ENVIRONMENT_MODE.UNKNOWN.toString() || FD_DATA.build_env != build_env){
        FD_DATA?.build_env = if(build_env == ENVIRONMENT_MODE.dev.toString()) ENVIRONMENT_MODE.dev.toString() else ENVIRONMENT_MODE.prod.toString();
      }
      println("FSDK build env:- ${FD_DATA?.build_env}")
      if(print_mode != FD_DATA.print_logs){
        FD_DATA?.print_logs = print_mode == true;
      }
      println("FSDK print logs:- ${FD_DATA?.print_logs}")

      // A stored FAILED status is reported whatever the success flag says, and the run then
      // carries on.
      if(FD_DATA?.workManagerStatus == WORKER_MANAGER_STATUS.FAILED) {
        val err : ErrorLogger = ErrorLogger(appContext, null,null, null);
        err.checkAndSend(FD_DATA.build_env);
      }
      else if(FD_EXECUTED_SUCCESSFULLY == false) {
        // The SUCCESS status without the committed flag is reported, and the run carries on.
        if(FD_DATA?.workManagerStatus == WORKER_MANAGER_STATUS.SUCCESS) {
          val err : ErrorLogger = ErrorLogger(appContext, null,null, null);
          err.checkAndSend(FD_DATA.build_env);
        }
        else if(FD_DATA?.workManagerStatus == WORKER_MANAGER_STATUS.CALLED || FD_DATA.workManagerStatus == WORKER_MANAGER_STATUS.RUNNING || FD_DATA.workManagerStatus == WORKER_MANAGER_STATUS.PAUSED) {
          // a run is already in progress
          val err : ErrorLogger = ErrorLogger(appContext, null, null, null);
          err.checkAndSend(FD_DATA.build_env);
          // Returns the stored snapshot without saving the new userId or appSessionId.
          return getReturnData(FD_DATA!!);
        }
      }

//      profilling code to call mem dump
      val envLoader = LoadEnvironmentProperties(appContext, FD_DATA.build_env);
      val memDumpValue = envLoader.getProps("memDump");

      // For a counter of 0 or 1 the profiler starts and the normal run goes on. At 2,
      // startAnalytics returns data and start returns early.
      if(memDumpValue == "ON" && FD_DATA.successCounter < 3) {
        val data = startAnalytics(FD_DATA);
        println("FSDK analytics started on counter: ${FD_DATA.successCounter}")
        if(data != null){
          return getReturnData(data);
        }
      }

      println("FSDK called");
      // Saving CALLED first means a later start before onSuccess returns early at the in-progress
      // branch.
      FD_DATA?.workManagerStatus = WORKER_MANAGER_STATUS.CALLED
      FD_DATA?.userId = userId;
      FD_DATA?.appSessionId = appSessionId;

      storeDataToLocalStorage(FD_DATA);
      // A location failure is only printed, so work is still scheduled.
      try {
        val location = CurrentLocation(appContext);
        location.getLocation(toStart = true);
      }catch(e: Exception){
        println("FSDK location update error: $e");
      }
      val workHandler = WorkHandler(appContext);
      workHandler.taskExecuter();
      return getReturnData(FD_DATA!!);
    }
    catch(e: Throwable) {
      onFailed(e.toString());
      return getReturnData(
        FD_DATA_TYPE(
          errorInfo = e.toString(),
          userId = userId,
          build_env = build_env,
          workManagerStatus = WORKER_MANAGER_STATUS.FAILED,
          appSessionId = appSessionId,
        )
      );
    }
  }

  /**
   * Only a counter of exactly 2 schedules the upload and returns non-null data.
   */
  private fun startAnalytics(FD_DATA: FD_DATA_TYPE): FD_DATA_TYPE? {

    if(FD_DATA.successCounter < 3) {
      AppProfiler.start(appContext, FD_DATA?.installationId)
    }

    if(FD_DATA.successCounter == 2) {
      val memDumpDuration = FD_DATA.memDumpDuration;
      // Looper.myLooper() is null on a thread without a Looper, and the NullPointerException from
      // !! reaches start's catch.
      Handler(Looper.myLooper()!!).postDelayed({
        // stop profiling after memDumpDuration and upload the dump
        val output = AppProfiler.stop();
        var mem_dump: MEM_DUMP_DATA = MEM_DUMP_DATA();
        mem_dump.no_workers = output;
        mem_dump.installationId = output.installationId;

        val reqHandler = HttpRequestHandler();
        val workerSessionId = FD_DATA.workerSessionId;
        var access_key = FD_DATA.accessKey;
        val env = FD_DATA.build_env;
        val envLoader = LoadEnvironmentProperties(appContext, env)
        val baseUrl = envLoader.getProps("baseurl");
        val path = envLoader.getProps("memDumpPath");

        val URL : String = baseUrl + path;
        // Without an access key the dump is dropped and not uploaded.
        if (access_key != null) {
          reqHandler.postMemDump(URL , mem_dump, workerSessionId,  access_key);
        }
      }, memDumpDuration);

      // Raising the counter to 3 and saving it makes later starts skip the memDump branch.
      FD_DATA.successCounter = FD_DATA.successCounter + 1
      println("FSDK (fun startAnalytics) successCounter incremented counter: ${FD_DATA.successCounter}")
      storeDataToLocalStorage(FD_DATA)
      return FD_DATA;
    }
    return null;
  }

  fun convertFDdataToJSONstring(DATA : FD_DATA_TYPE?) : String? {
    if(DATA != null){
      return GsonBuilder().disableHtmlEscaping().create().toJson(DATA);
    }
    return null;
  }

  fun convertStringToFDdata(str: String) : FD_DATA_TYPE {
    return GsonBuilder().disableHtmlEscaping().create().fromJson(str, FD_DATA_TYPE::class.java);
  }


  /**
   * Returns an empty FD_DATA_TYPE when nothing has been saved yet.
   */
  fun getDataFromLocalStorage() : FD_DATA_TYPE {
    val data: String? = sharedPreference?.getString(FD_PREFERENCE_DATA, null);
    if(data != null) {
      return convertStringToFDdata(data) ?: FD_DATA_TYPE();
    }
    return FD_DATA_TYPE();
  }

  /**
   * Sends the error with true and leaves the stored status as it is.
   */
  fun onCPFailed(error: String?){
    println("FSDK onCPFailed called with error: $error");
    val FD_DATA : FD_DATA_TYPE = getDataFromLocalStorage() ?: FD_DATA_TYPE();
    val sessionId = FD_DATA?.workerSessionId;
    val FDDataStr = convertFDdataToJSONstring(FD_DATA);
    val err = ErrorLogger(appContext, FDDataStr, error, sessionId);
    err.send(true, FD_DATA.build_env);

  }

  /**
   * FAILED is saved before sending, so the next start takes its first reporting branch.
   */
  fun onFailed(error: String?){
    println("FSDK onFailed called with error: $error");
    val FD_DATA : FD_DATA_TYPE = getDataFromLocalStorage() ?: FD_DATA_TYPE();
    FD_DATA?.workManagerStatus = WORKER_MANAGER_STATUS.FAILED;
    storeDataToLocalStorage(FD_DATA);
    val sessionId = FD_DATA?.workerSessionId;
    val FDDataStr = convertFDdataToJSONstring(FD_DATA);
    val err = ErrorLogger(appContext, FDDataStr, error, sessionId);
    err.send(false, FD_DATA.build_env);
  }

  /**
   * Once this flag is committed, start skips its second branch, and only a stored FAILED status
   * still triggers a report.
   */
  fun onSuccess(){
    val editor: SharedPreferences.Editor? = sharedPreference?.edit();
    editor?.putBoolean(FD_EXECUTED_SUCCESSFULLY_KEY, true);
    editor?.commit();
    val err : ErrorLogger = ErrorLogger(appContext, null,null, null);
    err.onSuccess();
  }

  /**
   * Records the error without sending it, and the next start reports it through checkAndSend.
   */
  fun setWorkManagerError(error: String){
    println("FSDK setWorkManagerError called with error: $error");
    val FD_DATA : FD_DATA_TYPE = getDataFromLocalStorage() ?: FD_DATA_TYPE();
    FD_DATA?.workManagerError = error;
    FD_DATA?.workManagerStatus = WORKER_MANAGER_STATUS.FAILED;
    storeDataToLocalStorage(FD_DATA);
  }

  /**
   * commit writes synchronously. A null argument is stored as the JSON text "null".
   */
  fun storeDataToLocalStorage(data: FD_DATA_TYPE?){
    val dataToStore: String? = GsonBuilder().disableHtmlEscaping().create().toJson(data);
    if(dataToStore != null) {
      val editor: SharedPreferences.Editor? = sharedPreference?.edit()
      editor?.putString(FD_PREFERENCE_DATA, dataToStore)
      editor?.commit();
    }
  }
}

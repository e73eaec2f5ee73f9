package com.fenvorio.fraudsdk.workmanager

import android.content.Context

import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OverwritingInputMerger
import androidx.work.WorkManager

import com.fenvorio.fraudsdk.workmanager.workers.ApkSignatureWorker
import com.fenvorio.fraudsdk.workmanager.workers.AppCloningWorker
import com.fenvorio.fraudsdk.workmanager.workers.Catch
import com.fenvorio.fraudsdk.workmanager.workers.DebugCheckWorker
import com.fenvorio.fraudsdk.workmanager.workers.DeviceDetailWorker
import com.fenvorio.fraudsdk.workmanager.workers.DeviceFingerprintWorker
import com.fenvorio.fraudsdk.workmanager.workers.EmulatorDetectionWorker
import com.fenvorio.fraudsdk.workmanager.workers.FetchInstallerWorker
import com.fenvorio.fraudsdk.workmanager.workers.InitWorker
import com.fenvorio.fraudsdk.workmanager.workers.LocationHandlerWorker
import com.fenvorio.fraudsdk.workmanager.workers.NetworkDetailWorker
import com.fenvorio.fraudsdk.workmanager.workers.RootDetectionWorker
import com.fenvorio.fraudsdk.workmanager.workers.SdkSignatureWorker
import com.fenvorio.fraudsdk.workmanager.workers.StoreLoaderWorker
import com.fenvorio.fraudsdk.workmanager.workers.Success
import com.fenvorio.fraudsdk.workmanager.workers.Upload

import java.util.concurrent.TimeUnit

/**
 * Builds one chain of one-time WorkManager requests and enqueues it as unique work: while a chain
 * is unfinished, another call keeps it and enqueues nothing.
 */
class WorkHandler(appContext: Context) {
    /*
    this class will add the logic for controlling various task , like runing each task parallely
    or serially , allotting specified delays etc.
    * */
    private var delayForExecution: Long = 0
    private var context = appContext

    fun taskExecuter() {

        // An empty builder sets no requirements such as network or charging, so requests are held
        // back only by their place in the chain.
        val constraints =
            Constraints.Builder().build()

        val init = OneTimeWorkRequestBuilder<InitWorker>().setInitialDelay(
            delayForExecution, TimeUnit.SECONDS
        ).setConstraints(constraints).addTag("WORKER STARTED").build()

        val debugCheck = OneTimeWorkRequestBuilder<DebugCheckWorker>().setInitialDelay(
            delayForExecution, TimeUnit.SECONDS
        ).setConstraints(constraints).addTag("DebugCheck").build()

        val networkDetail = OneTimeWorkRequestBuilder<NetworkDetailWorker>().setInitialDelay(
            delayForExecution, TimeUnit.SECONDS
        ).setConstraints(constraints).addTag("NetworkDetail").build()

        val emulatorDetection =
            OneTimeWorkRequestBuilder<EmulatorDetectionWorker>().setInitialDelay(
                delayForExecution, TimeUnit.SECONDS
            ).setConstraints(constraints).addTag("EmulatorDetection").build()

        val installerFetcher = OneTimeWorkRequestBuilder<FetchInstallerWorker>().setInitialDelay(
            delayForExecution, TimeUnit.SECONDS
        ).setConstraints(constraints).addTag("FetchInstaller").build()

        val rootWorker = OneTimeWorkRequestBuilder<RootDetectionWorker>().setInitialDelay(
            delayForExecution, TimeUnit.SECONDS
        ).setConstraints(constraints).addTag("RootedWorkerTag").build()

        val deviceDetailWorker = OneTimeWorkRequestBuilder<DeviceDetailWorker>().setInitialDelay(
            delayForExecution, TimeUnit.SECONDS
        ).setConstraints(constraints).addTag("DeviceDetailWorkerTag").build()

        val apkSignatureWorker = OneTimeWorkRequestBuilder<ApkSignatureWorker>().setInitialDelay(
            delayForExecution, TimeUnit.SECONDS
        ).setConstraints(constraints).addTag("ApkSignatureWorkerTag").build()

        val sdkSignatureWorker = OneTimeWorkRequestBuilder<SdkSignatureWorker>().setInitialDelay(
            delayForExecution, TimeUnit.SECONDS
        ).setConstraints(constraints).addTag("SdkSignatureWorkerTag").build()

        val appCloningWorker = OneTimeWorkRequestBuilder<AppCloningWorker>().setInitialDelay(
            delayForExecution, TimeUnit.SECONDS
        ).setConstraints(constraints).addTag("AppCloningWorkerTag").build()

        val locationHandlerWorker = OneTimeWorkRequestBuilder<LocationHandlerWorker>().setInitialDelay(
            delayForExecution, TimeUnit.SECONDS
        ).setConstraints(constraints).addTag("LocationHandlerWorkerTag").build()

        val deviceFingerprintWorker = OneTimeWorkRequestBuilder<DeviceFingerprintWorker>().setInitialDelay(
            delayForExecution, TimeUnit.SECONDS
        ).setConstraints(constraints).addTag("DeviceFingerprintWorkerTag").build()

        // The eleven parallel workers before this one each produce their own output Data.
        // OverwritingInputMerger combines them into a single input, and when two workers write the
        // same key, one value replaces the other. Workers therefore need distinct output keys.
        val catchWorker =
            OneTimeWorkRequestBuilder<Catch>().setConstraints(constraints)
                .setInputMerger(OverwritingInputMerger::class.java).addTag("catchFD").build()

        val storeLoader = OneTimeWorkRequestBuilder<StoreLoaderWorker>().setConstraints(constraints)
            .setInputMerger(OverwritingInputMerger::class.java).addTag("StoreLoaderWorkerTag").build()

        val upload = OneTimeWorkRequestBuilder<Upload>().setConstraints(constraints)
            .setInputMerger(OverwritingInputMerger::class.java).addTag("uploadFD").build()

        // This request has the same tag as upload, so anything that looks up or cancels by
        // "uploadFD" affects both.
        val success = OneTimeWorkRequestBuilder<Success>().setConstraints(constraints)
            .setInputMerger(OverwritingInputMerger::class.java).addTag("uploadFD").build()

        // In this chain, init runs first, then the eleven checks run in parallel, then catch, the
        // store loader, upload and success run one after another. A dependent request runs only if
        // all of its prerequisites succeed. If any prerequisite fails or is cancelled, every request after it
        // is failed or cancelled as well.
        val workManager = WorkManager.getInstance(context)

//        11 WORKERS EXECUTING IN PARALLEL
        workManager.beginUniqueWork("FraudDetection", ExistingWorkPolicy.KEEP, init).then(
            listOf(
                networkDetail, emulatorDetection, rootWorker, deviceDetailWorker,
                apkSignatureWorker, locationHandlerWorker, deviceFingerprintWorker, sdkSignatureWorker, appCloningWorker,
                debugCheck, installerFetcher
            )
        ).then(catchWorker).then(storeLoader).then(upload).then(success).enqueue()

    }
}

/*
 * Looks for signs that the app runs under a cloning tool, using two checks: whether either of two
 * decoded class names can be loaded, and whether the app's own manifest metadata holds a non-empty
 * value under a decoded key. detect runs the class check first and the metadata check second. Each
 * check writes its matches into its own list, which becomes one reason line in the report. With
 * failFirst set, each check stops at its first hit, and a class hit makes detect return before the
 * metadata check runs.
 */
package com.fenvorio.fraudsdk.features.AppCloning

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log

class CloneDetector(private val failFirst: Boolean) {
    private val TAG = CloneDetector::class.java.name


    private fun checkIfAppclonerSpoofedSignature(context: Context, result : MutableList<String>) : Boolean{
        var ret = false
        val pm: PackageManager = context.packageManager
        val packageName: String = context.packageName
        var appInfo: ApplicationInfo? = null
        var metaData: Bundle? = null
        try {
            appInfo = pm.getApplicationInfo(
                packageName,
                PackageManager.GET_META_DATA
            )
            metaData = appInfo.metaData
            val keyWordCount = 1
            val keyWords = arrayOfNulls<String>(keyWordCount)
            keyWords[0] = StringDecoder.decodePassword(StringDecoder.BuildString3(context),"1235")


            for (i in 0 until keyWordCount) {
                val key = keyWords[i] ?: return true
                // When the app has no metadata, metaData is null and the !! throws; the catch
                // below logs it and the method returns false.
                if (metaData!!.getString(key) != null) {
                    // A key present with an empty value does not count as a hit.
                    if ("" == metaData.getString(key)) {
                        continue
                    }
                    result.add(key)
                    ret = true
                    if(failFirst) break;
                }
            }
        } catch (ex: java.lang.Exception) {
            Log.e(TAG, "Error in getting metadata")
        }
        return ret
    }

    // Detect If App Cloner Is Present
    private fun isAppClonerPresent(result: MutableList<String>, context: Context): Boolean {
        var ret = false
        val possibleSigns : Array<String?> = arrayOfNulls<String>(2)
        possibleSigns[0] = StringDecoder.decodePassword(StringDecoder.BuildString1(context),"1234")
        possibleSigns[1] = StringDecoder.decodePassword(StringDecoder.BuildString2(context),"1234")
        for (sign in possibleSigns) {
            if (isClassPresent(sign)) {
                result.add(sign!!)
                ret = true
                if(failFirst) break
            }
        }
        return ret
    }

    /**
     * A null name fails at the !! and, like a class that cannot be loaded, is caught and reported
     * as absent.
     */
    private fun isClassPresent(className: String?): Boolean {
        return try {
            Class.forName(className!!)
            true
        } catch (e: Exception) {
            false
        }
    }

    fun detect(ctx: Context): CloneDetectReport {
        val report = CloneDetectReport()

        val rogueClasses : MutableList<String> = ArrayList()
        if (isAppClonerPresent(rogueClasses,ctx)) {
            report.addReason("RougeClasses :$rogueClasses")
            report.setDetected(true)
            if(failFirst)
                return report
        }

        val rogueElements : MutableList<String> = ArrayList()
        val signatureSpoofed = checkIfAppclonerSpoofedSignature(ctx,rogueElements)
        if (signatureSpoofed) {
            report.setDetected(true)
            report.addReason("RougeElements :$rogueElements")
        }

        // If nothing has been detected, mark report as not detected
        if (java.lang.Boolean.TRUE != report.isDetected()) {
            report.setDetected(false)
        }

        return report
    }

}

/*
 * Produces fingerprints of code on the device: an HMAC-SHA256 signature for arbitrary bytes, a
 * hash over the dex entries of this app's own APK, and the install paths of installed apps.
 * getSdkSignature reads the APK path from applicationInfo and loads the whole file with getFile.
 * It then pulls out the classes entries with unzipDex and passes the joined bytes to
 * HelperFuntions.hash.
 */
package com.fenvorio.fraudsdk.features

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.fenvorio.fraudsdk.helpers.HelperFuntions
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class SdkSignatureValidation constructor(  appContext: Context){

     private val context: Context = appContext

    @Throws(
        InvalidKeyException::class,
        NoSuchAlgorithmException::class
    )
     fun createSignature(data: ByteArray, key: String): String {
        val hash = Mac.getInstance("HmacSHA256")
            .apply {
                init(SecretKeySpec(key.toByteArray(Charsets.UTF_8), "HmacSHA256"))
            }
            .doFinal(data)
        // java.util.Base64 exists only from API 26, one level above N_MR1. Older devices use
        // android.util.Base64 with NO_WRAP, which also produces a single line, so both branches
        // give the same text.
        return if(Build.VERSION.SDK_INT >Build.VERSION_CODES.N_MR1) {
            java.util.Base64.getEncoder().encodeToString(hash)
        } else android.util.Base64.encodeToString(hash, android.util.Base64.NO_WRAP)
    }

    fun getAppPaths(): List<String> {


        // Each app's sourceDir is collected in the order the package manager returns the apps;
        // print only writes to standard output.
        val applications = context.packageManager
            .getInstalledApplications(PackageManager.GET_META_DATA)
        val names = ArrayList<String>()
        for (applicationInfo in applications) {
            print(applicationInfo!!.packageName)
            print(applicationInfo!!.sourceDir)
            names.add(applicationInfo!!.sourceDir)
        }
        return names
    }

    fun getFile(fileName: String?): ByteArray? {
        try {
            RandomAccessFile(fileName, "r").use { raf ->
                val bytes = ByteArray(raf.length().toInt())
                raf.readFully(bytes)
                return bytes
            }
        } catch (exp: IOException) {
            exp.printStackTrace()
        }
        return null
    }

     fun getSdkSignature(): String? {
        try {
            val sourcePath = context.applicationInfo.sourceDir
            // If getFile returns null, the ByteArrayInputStream in unzipDex throws a
            // NullPointerException, which is not an IOException. It therefore reaches the catch
            // here, and this method returns null.
            val sdkBytes = unzipDex(getFile(sourcePath),sourcePath)
            var sdkSign: String? = null
            if (sdkBytes != null) {
                sdkSign = HelperFuntions.hash(sdkBytes)
            }
            return sdkSign
        } catch (e: Exception) {
            print(e.printStackTrace())
        }
        return null
    }

    fun unzipDex(contents: ByteArray?,sourcePath : String?): ByteArray? {
        try {
            // Entry names come from the in-memory bytes, but entry data comes from the ZipFile on
            // sourcePath, so both must be the same archive. Every entry whose name starts with
            // "classes" is appended in archive order; if there are none, an empty array is
            // returned, not null.
            val zipFile = ZipFile(sourcePath)
            //get the zipped file list entry
            val `is` = ZipInputStream(ByteArrayInputStream(contents))
            var ze = `is`.nextEntry
            val bos = ByteArrayOutputStream()
            while (ze != null) {
                if (ze.name.startsWith("classes")) {
                    val fileinzip = zipFile.getInputStream(ze)
                    val buffer = ByteArray(16384)
                    var len: Int
                    while (fileinzip.read(buffer, 0, buffer.size).also { len = it } != -1) {
                        bos.write(buffer, 0, len)
                    }
                    fileinzip.close()
                }
                ze = `is`.nextEntry
            }
            `is`.close()
            zipFile.close()
            bos.flush()
            return bos.toByteArray()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }
}

/*
 * Reads network state: the wlan0 MAC address as a JSON result and error pair, and the type and
 * speed class of the active connection. The ConnectivityManager is fetched once at construction
 * and shared by every connection query, and each of those queries starts from getNetworkInfo.
 * getMacAddress uses checkNetworkPermissions only to choose the error text for skipped interfaces.
 */
package com.fenvorio.fraudsdk.features

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.telephony.TelephonyManager
import com.fenvorio.fraudsdk.FD_SUB_DATA_DETAIL_TYPE
import com.google.gson.GsonBuilder
import java.net.NetPermission
import java.net.NetworkInterface
import java.security.Permission
import java.util.Collections
import java.util.Locale

class NetworkDetails(context: Context) {
    private lateinit var connectivityManager: ConnectivityManager

    init {
        connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

     /**
      * There are three outcomes: null when no SecurityManager is installed, true when it allows
      * the getNetworkInformation NetPermission, and false when checkPermission throws
      * SecurityException.
      */
     fun checkNetworkPermissions(): Boolean? {
        val securityManager = System.getSecurityManager()
        var hasPermission = false
        val permission: Permission = NetPermission("getNetworkInformation")
        if (securityManager != null) {
            try {
                securityManager.checkPermission(permission)
                hasPermission = true
            } catch (e: SecurityException) {
                hasPermission = false
            }
        } else {
            return null
        }
        return hasPermission
    }

    fun getMacAddress(): String {
        try {
            val networkInterfaceList = Collections.list(NetworkInterface.getNetworkInterfaces())
            val fdSubDataDetailType = FD_SUB_DATA_DETAIL_TYPE<String>()
            // The result starts empty so the loop can append octets to it. If no wlan0 address is
            // found, the JSON carries an empty result together with the last error set.
            fdSubDataDetailType.result = ""
            val hasPermission = checkNetworkPermissions()

            for (networkInterface in networkInterfaceList) {
                // Interfaces other than wlan0, or without an address, are skipped. Each skip may
                // overwrite error, so the reason kept is the one from the last skipped interface
                // that set it, unless a wlan0 address is read after it.
                if (!networkInterface.name.equals("wlan0", ignoreCase = true) || networkInterface.hardwareAddress == null) {
                    if (networkInterface.hardwareAddress == null) {
                        fdSubDataDetailType.error = "Does not have rights to access hardware"
                    } else if (hasPermission == false) {
                        fdSubDataDetailType.error = "Does not have sufficient permissions"
                    } else if (hasPermission == null) {
                        fdSubDataDetailType.error = "Does not set security manager"
                    }
                    continue
                }

                for (i in networkInterface.hardwareAddress.indices) {
                    val octet = networkInterface.hardwareAddress[i].toInt()
                    // Masking with 0xFF drops the sign extension, so byte -1 gives "ff", not
                    // "ffffffff". Single digits get a leading zero. Bytes 0x02, 0x1A give
                    // "02:1A".
                    var hex = Integer.toHexString(octet and 0xFF)
                    if (hex.length == 1) hex = "0$hex"
                    // The first octet gets no colon, so six bytes give 17 characters: six
                    // two-digit pairs joined by five colons.
                    fdSubDataDetailType.result = fdSubDataDetailType.result.toString() + (if (i > 0) ":" else "") + hex.uppercase(Locale.getDefault())
                }
                // A successful read clears any error left by interfaces skipped earlier and stops
                // at the first wlan0 found.
                fdSubDataDetailType.error = null
                break
            }

            // With HTML escaping off, characters such as = and < stay literal in the JSON instead
            // of becoming unicode escapes.
            val gson = GsonBuilder().disableHtmlEscaping().create()
            return gson.toJson(fdSubDataDetailType)
        } catch (e: Exception) {
            // Any failure, including one from listing the interfaces, is rethrown inside a plain
            // Exception with the original as its cause.
            throw Exception(e)
        }
    }

    /**
     * activeNetworkInfo is null when no network is active, and every isConnected check below
     * treats that as not connected.
     */
    fun getNetworkInfo(): NetworkInfo? {
        return connectivityManager.activeNetworkInfo
    }

    fun isConnected(): Boolean {
        val networkInfo: NetworkInfo? = getNetworkInfo()
        return networkInfo != null && networkInfo.isConnected
    }

    fun isConnectedWifi(): Boolean {
        val networkInfo: NetworkInfo? = getNetworkInfo()
        return networkInfo != null && networkInfo.isConnected && networkInfo.type == ConnectivityManager.TYPE_WIFI
    }

    fun isConnectedMobile(): Boolean {
        val networkInfo: NetworkInfo? = getNetworkInfo()
        return networkInfo != null && networkInfo.isConnected && networkInfo.type == ConnectivityManager.TYPE_MOBILE
    }

    fun isConnectedFast(): Boolean {
        val networkInfo: NetworkInfo? = getNetworkInfo()
        return networkInfo != null && networkInfo.isConnected &&
                isConnectionFast(networkInfo.type, networkInfo.subtype)
    }

    /**
     * Wi-Fi always counts as fast, while mobile counts only for the listed subtypes. So
     * TYPE_MOBILE with NETWORK_TYPE_EDGE gives false, as does any other connection type.
     */
    fun isConnectionFast(type: Int, subType: Int): Boolean {
        return if (type == ConnectivityManager.TYPE_WIFI) {
            true
        } else if (type == ConnectivityManager.TYPE_MOBILE) {
            when (subType) {
                TelephonyManager.NETWORK_TYPE_UMTS,
                TelephonyManager.NETWORK_TYPE_EVDO_0,
                TelephonyManager.NETWORK_TYPE_EVDO_A,
                TelephonyManager.NETWORK_TYPE_HSDPA,
                TelephonyManager.NETWORK_TYPE_HSUPA,
                TelephonyManager.NETWORK_TYPE_HSPA,
                TelephonyManager.NETWORK_TYPE_EVDO_B,
                TelephonyManager.NETWORK_TYPE_LTE,
                TelephonyManager.NETWORK_TYPE_EHRPD,
                TelephonyManager.NETWORK_TYPE_HSPAP -> true
                else -> false
            }
        } else {
            false
        }
    }
}

/*
 * Reads the device's last known coordinates from the network and GPS providers, can also register
 * for updates, and flags whether a fix might be mocked. getLocation fills the shared latitude,
 * longitude and flag fields. getLocationDetails calls it with updates off and bundles those fields
 * with the system mock setting and the installed mock-location app scan into USER_LOCATION_TYPE.
 * checkLocationMocked runs on each cached fix that is read, so isLocationMightBeMocked reflects
 * the last one read. The listener callbacks only stop updates after the first fix and never touch
 * the stored fields.
 */
package com.fenvorio.fraudsdk.features.LocationHandler

import android.Manifest
import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder

import androidx.core.content.ContextCompat

import com.fenvorio.fraudsdk.USER_LOCATION_TYPE

class CurrentLocation(private val mContext: Context) : Service(), LocationListener {
    /**
     * Returns null, so the service cannot be bound.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    private var location: Location? = null
    /**
     * Starts at 0.0 and keeps that value when no provider has a cached fix, so 0.0/0.0 with
     * canGetLocation true means no fix was read.
     */
    var latitude: Double? = 0.0
    var longitude: Double? = 0.0
    var isNetworkAccessPermissionGranted = true
    var isGPSEnabled = false
    var isNetworkEnabled = false
    var canGetLocation = false
    var isLocationMightBeMocked = false

    protected var locationManager: LocationManager? = null
    /**
     * Stores provider states and coordinates in the fields; when both providers are on, the GPS
     * fix is read last and overwrites the network one, e.g. network latitude 10.0 then GPS
     * latitude 10.5 leaves latitude at 10.5.
     */
    @SuppressLint("MissingPermission")
    fun getLocation(toStart : Boolean?=false) {
        try {
            locationManager = mContext.getSystemService(LOCATION_SERVICE) as LocationManager
            isGPSEnabled = locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)
            isNetworkEnabled = locationManager!!.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            if (!isGPSEnabled && !isNetworkEnabled) {
                // With both providers off this is thrown, then wrapped by the catch below and
                // wrapped again by getLocationDetails.
                throw Exception("No network provider available")
            } else {
                canGetLocation = true
                if (isNetworkEnabled) {
                    var accessLocationPermission =
                        (ContextCompat.checkSelfPermission(
                            mContext,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        ) == PackageManager.PERMISSION_GRANTED ||
                                ContextCompat.checkSelfPermission(
                                    mContext,
                                    Manifest.permission.ACCESS_COARSE_LOCATION
                                ) == PackageManager.PERMISSION_GRANTED)
                    // Without fine or coarse permission the method returns here, before the GPS
                    // branch runs, leaving the coordinates at their previous values.
                    if (!accessLocationPermission) {
                        isNetworkAccessPermissionGranted =
                            false // to set as false in case permission not given
                        return
                    }
                    // The default false means a plain call only reads cached fixes. The listener
                    // callbacks never change the stored fields; the first fix ends the updates.
                    if(toStart == true) {
                        println("FSDK location update started")
                        locationManager!!.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            MIN_TIME_BW_UPDATES,
                            MIN_DISTANCE_CHANGE_FOR_UPDATES.toFloat(), this
                        )
                    }
                    if (locationManager != null) {
                        var locationUpdate = locationManager!!
                            .getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                        if (locationUpdate != null) {
                            latitude = locationUpdate.latitude
                            longitude = locationUpdate.longitude
                            checkLocationMocked(locationUpdate)
                        }
                    }
                }
                if (isGPSEnabled) {
                    if (location == null) {
                        if(toStart == true) {
                            println("FSDK location update started")
                            locationManager!!.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER,
                                MIN_TIME_BW_UPDATES,
                                MIN_DISTANCE_CHANGE_FOR_UPDATES.toFloat(), this
                            )
                        }
                        if (locationManager != null) {
                            var locationUpdate = locationManager!!
                                .getLastKnownLocation(LocationManager.GPS_PROVIDER)
                            if (locationUpdate != null) {
                                latitude = locationUpdate.latitude
                                longitude = locationUpdate.longitude
                                checkLocationMocked(locationUpdate)
                            }
                        }
                    }
                }
            }
        } catch (error: Exception) {
            // Rewraps any failure in a new Exception, with the original as its cause.
            throw Exception(error)
        }
    }

    fun getLocationDetails(): USER_LOCATION_TYPE {
        try {
            getLocation()
            // Each check builds a fresh detector and runs only after getLocation succeeds, so a
            // getLocation failure skips both.
            var mockSettings = LocationSpoofDetector(mContext).isMockSettingsON()
            var mockAppsInstalledInfo =
                LocationSpoofDetector(mContext).areThereMockPermissionApps()
            return USER_LOCATION_TYPE(
                latitude,
                longitude,
                canGetLocation,
                mockSettings,
                mockAppsInstalledInfo.areThereMockPermissionAppsInstalled,
                mockAppsInstalledInfo.allMockLocationAppPackages,
                mockAppsInstalledInfo.allMockLocationApps,
                isLocationMightBeMocked
            )
        } catch (error: Exception) {
            throw Exception(error)
        }

    }

    fun checkLocationMocked(location: Location) {
        var functionName = ""
        // API 30 and below expose isFromMockProvider, API 31 and up expose isMock; the name is
        // chosen at runtime and invoked by reflection.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            functionName = "isFromMockProvider"
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            functionName = "isMock"
        }

        var locationClass = location.javaClass
        // Any reflection failure, including a missing method or a non-Boolean result, is logged
        // and counted as not mocked.
        isLocationMightBeMocked = try {
            locationClass.getDeclaredMethod(functionName).invoke(location) as Boolean
        } catch (error: Exception) {
            println("FSDK location mock check error: " + error)
            false
        }
    }

    /**
     * These callbacks exist only so requestLocationUpdates has a listener; the first fix ends the
     * updates, and fixes are read through getLastKnownLocation instead.
     */
    override fun onLocationChanged(location: Location) { locationManager?.removeUpdates(this) }
    override fun onProviderDisabled(provider: String) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {}

    /**
     * Passed to requestLocationUpdates as a 60000 ms (one minute) minimum interval and a 10 metre
     * minimum movement.
     */
    companion object {
        private const val MIN_DISTANCE_CHANGE_FOR_UPDATES = 10L
        private const val MIN_TIME_BW_UPDATES = 60000L
    }
}

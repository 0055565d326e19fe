/*
 * Plays the same role as GoogleProvider but uses LocationManager's GPS provider directly.
 * Registered as a LocationListener on the main looper, it forwards each fix and reports the GPS
 * provider being turned off as ERROR_PROVIDER_DISABLED.
 */
package com.solnotor.mywellness.outdoor.core.provider

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

/** Fixes from Android's GPS provider, one a second at most. */
@SuppressLint("MissingPermission")
class TgAndroidProvider(context: Context, private val listener: GpsLocationListener?) : LocationListener {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    fun startUpdates() {
        try {
            // The request asks for at least 1000 ms between updates with a 0 m minimum distance,
            // so fixes keep arriving while the user stands still. A missing permission becomes
            // ERROR_PERMISSION.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this, Looper.getMainLooper())
        } catch (e: SecurityException) {
            listener?.onLocationError(GpsLocationListener.ERROR_PERMISSION)
        }
    }

    fun stopUpdates() {
        locationManager.removeUpdates(this)
    }

    override fun onLocationChanged(location: Location) {
        listener?.onLocationChanged(location)
    }

    /**
     * Only GPS_PROVIDER is registered, so this fires when the user turns that provider off.
     */
    override fun onProviderDisabled(provider: String) {
        listener?.onLocationError(GpsLocationListener.ERROR_PROVIDER_DISABLED)
    }
}

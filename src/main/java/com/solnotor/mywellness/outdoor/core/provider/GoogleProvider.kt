/*
 * Wraps the fused location client, and the class is itself the LocationCallback. startUpdates
 * registers it for high-accuracy fixes at a one-second interval, delivered on the main looper.
 * Each fix is forwarded to the listener, and stopUpdates unregisters the same instance.
 */
package com.solnotor.mywellness.outdoor.core.provider

import android.annotation.SuppressLint
import android.content.Context
import android.os.Looper
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

/** Fixes from Google's fused location provider, one a second at most. */
@SuppressLint("MissingPermission")
class GoogleProvider(context: Context, private val listener: GpsLocationListener?) : LocationCallback() {
    private val client = LocationServices.getFusedLocationProviderClient(context)

    fun startUpdates() {
        try {
            // The interval is 1000 ms. A missing location permission surfaces as SecurityException
            // and is reported as ERROR_PERMISSION instead of crashing.
            client.requestLocationUpdates(LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000L).build(), this, Looper.getMainLooper())
        } catch (e: SecurityException) {
            listener?.onLocationError(GpsLocationListener.ERROR_PERMISSION)
        }
    }

    fun stopUpdates() {
        client.removeLocationUpdates(this)
    }

    override fun onLocationResult(result: LocationResult) {
        // One result can hold several locations, and each is passed on in order.
        result.locations.forEach { listener?.onLocationChanged(it) }
    }
}

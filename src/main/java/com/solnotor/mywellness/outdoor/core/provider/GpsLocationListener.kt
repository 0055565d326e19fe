package com.solnotor.mywellness.outdoor.core.provider

import android.content.Context
import android.location.Location
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

/** Receives the fixes of a location provider, or the code of its failure. */
interface GpsLocationListener {
    fun onLocationChanged(location: Location)
    fun onLocationError(code: Int)

    companion object {
        /** Location permission missing. */
        const val ERROR_PERMISSION = 1
        /** The location provider is off. */
        const val ERROR_PROVIDER_DISABLED = 2
    }
}

/** Google's fused provider where Play services run, Android's GPS provider elsewhere. */
fun preferredLocationProvider(context: Context) =
    if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
        GpsLocationFactory.LocationProviderType.Google
    } else {
        GpsLocationFactory.LocationProviderType.TGAndroid
    }

/*
 * Chooses one of two location providers when constructed and forwards start and stop to it. The
 * constructor creates only the provider that matches the given type and passes the listener to it,
 * leaving the other provider field null. start and stop log the type, then call startUpdates or
 * stopUpdates on that same provider. Because providerType never changes after construction, the !!
 * in each branch always targets the field that was filled in.
 */
package com.solnotor.mywellness.outdoor.core.provider

import android.annotation.SuppressLint
import android.content.Context
import logging.log

/**
 * Structure containing methods for starting and stopping location service
 */
@SuppressLint("MissingPermission")
class GpsLocationFactory {

    private var tgAndroidProvider: TgAndroidProvider? = null
    private var googleProvider: GoogleProvider? = null
    private var locationListener: GpsLocationListener? = null
    /**
     * Set once in the constructor, this value decides which provider field is non-null for the
     * object's whole life.
     */
    private val providerType: LocationProviderType

    enum class LocationProviderType {
        Google,
        TGAndroid,
    }

    constructor(
        context: Context,
        type: LocationProviderType,
        locationListener: GpsLocationListener?
    ) {
        providerType = type
        this.locationListener = locationListener

        when (providerType) {
            LocationProviderType.TGAndroid -> {
                tgAndroidProvider = TgAndroidProvider(context, locationListener)
            }

            LocationProviderType.Google -> {
                googleProvider = GoogleProvider(context, locationListener)
            }
        }

    }

    fun start() {
        log("start $providerType")

        when (providerType) {
            LocationProviderType.TGAndroid -> {
                tgAndroidProvider!!.startUpdates()
            }

            LocationProviderType.Google -> {
                googleProvider!!.startUpdates()
            }
        }
    }

    fun stop() {
        log("stop $providerType")
        when (providerType) {
            LocationProviderType.TGAndroid -> {
                tgAndroidProvider!!.stopUpdates()
            }

            LocationProviderType.Google -> {
                googleProvider!!.stopUpdates()
            }
        }
    }
}

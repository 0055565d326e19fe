/*
 * Turns one JSON entry of a scan request into a configuration object. parse reads the service name
 * and returns null when it is unknown. It builds a subclass for body composition and for fitness
 * machines, so that their extra fields travel with the service; every other service becomes a
 * plain ServiceConfiguration.
 */
package com.solnotor.btle_dart.models

import app.btle.events.parseFitnessMachineType
import app.btle.events.parseUserProfile
import bodycomposition.model.UserData
import com.solnotor.android.sdk.tgbtlekit.endpoints.fitnessMachine.FitnessMachineType
import org.json.JSONObject

/**
 * A service Dart scans for: {"service": rawValue}, with "userData" (age, height, sex) for body
 * composition and "machineTypes" (names) for fitness machines.
 */
open class ServiceConfiguration(val service: BtleService) {
    companion object {
        fun parse(json: JSONObject): ServiceConfiguration? {
            val service = BtleService.fromRaw(json.optString("service")) ?: return null
            return when (service) {
                // A missing or non-object "userData" gives a configuration with null userData, not
                // a failure.
                BtleService.BODY_COMPOSITION ->
                    BodyCompositionConfiguration(json.optJSONObject("userData")?.let { UserData.parseUserProfile(it) })
                // Names that parseFitnessMachineType cannot read are dropped, and a missing array
                // gives an empty list.
                BtleService.FITNESS_MACHINE -> FitnessMachineConfiguration(
                    json.optJSONArray("machineTypes")?.let { types ->
                        (0 until types.length()).mapNotNull { FitnessMachineType.parseFitnessMachineType(types.optString(it)) }
                    }.orEmpty()
                )
                else -> ServiceConfiguration(service)
            }
        }
    }
}

class BodyCompositionConfiguration(val userData: UserData?) : ServiceConfiguration(BtleService.BODY_COMPOSITION)

class FitnessMachineConfiguration(val machineTypes: List<FitnessMachineType>) : ServiceConfiguration(BtleService.FITNESS_MACHINE)

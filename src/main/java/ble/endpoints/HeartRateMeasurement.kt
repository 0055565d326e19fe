/*
 * Carries one heart rate reading plus optional sensor contact and expended energy values, with
 * Gson conversion to and from JSON. The endpoint fills only heartRate.
 */
package ble.endpoints

import com.google.gson.Gson

data class HeartRateMeasurement (
    val heartRate: Int,
    val sensorContact: Boolean? = null,
    val expendedEnergy: Int? = null
) {

    //region to Json
    val toJson: String get () {
        return Gson().toJson(this)
    }
    //endregion

    //region Json Parser
    companion object {

        fun fromJson(jsonString: String): HeartRateMeasurement {
            return Gson().fromJson(jsonString, HeartRateMeasurement::class.java)
        }

    }
    //endregion

}

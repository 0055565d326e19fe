/*
 * Holds one battery level reading and converts it to and from JSON with Gson, the form the
 * endpoint puts in its broadcast.
 */
package ble.endpoints

import com.google.gson.Gson

data class BatteryLevelMeasurement (
    val level: Int
) {

    //region to Json
    val toJson: String get () {
        return Gson().toJson(this)
    }
    //endregion

    //region Json Parser
    companion object {

        fun fromJson(jsonString: String): BatteryLevelMeasurement {
            return Gson().fromJson(jsonString, BatteryLevelMeasurement::class.java)
        }

    }
    //endregion

}

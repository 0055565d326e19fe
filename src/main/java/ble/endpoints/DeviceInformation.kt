/*
 * Collects the device information strings, which are read one characteristic at a time. Every
 * field starts null and is filled as its value arrives, and the whole object round-trips through
 * Gson JSON.
 */
package ble.endpoints

import com.google.gson.Gson

data class DeviceInformation (
    var modelNumber: String? = null,
    var serialNumber: String? = null,
    var firmwareRevision: String? = null,
    var hardwareRevision: String? = null,
    var softwareRevision: String? = null,
    var manufacturerName: String? = null
) {

    //region to Json
    val toJson: String get () {
        // Gson leaves out null fields by default, so fields not yet read are absent from the JSON.
        return Gson().toJson(this)
    }
    //endregion

    //region Json Parser
    companion object {

        fun fromJson(jsonString: String): DeviceInformation {
            return Gson().fromJson(jsonString, DeviceInformation::class.java)
        }

    }
    //endregion

}

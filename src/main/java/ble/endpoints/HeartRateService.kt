/*
 * Holds the heart rate service UUID and the UUIDs of its measurement and body sensor location
 * characteristics, matched by equality in the endpoint.
 */
package ble.endpoints

import java.util.UUID

class HeartRateService {

    companion object {

        val SERVICE_UUID: UUID = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")

    }

    class HeartRateCharacteristics {

        companion object {

            val HEART_RATE_MEASUREMENT_UUID: UUID = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb")

            val BODY_SENSOR_LOCATION_UUID: UUID = UUID.fromString("00002a38-0000-1000-8000-00805f9b34fb")

        }

    }

}

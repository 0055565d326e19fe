/*
 * Groups the UUIDs of the battery service and its level characteristic, both in Bluetooth base
 * UUID form.
 */
package ble.endpoints

import java.util.UUID

class BatteryService {

    companion object {

        val SERVICE_UUID: UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")

    }

    class BatteryLevelCharacteristics {

        companion object {

            val LEVEL_UUID: UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")

        }

    }

}

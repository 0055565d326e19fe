/*
 * Holds the UUIDs of the device information service and of the six string characteristics the
 * endpoint reads. All use the Bluetooth base UUID form, where only the short ID in the first group
 * differs.
 */
package ble.endpoints

import java.util.UUID

class DeviceInformationService {

    companion object {

        val SERVICE_UUID: UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb")

    }

    class DeviceInformationCharacteristics {

        companion object {

            /**
             * The endpoint's when matches these by equality, so each value must stay distinct.
             */
            val MODEL_NUMBER_UUID: UUID = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb")

            val SERIAL_NUMBER_UUID: UUID = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb")

            val FIRMWARE_REVISION_UUID: UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb")

            val HARDWARE_REVISION_UUID: UUID = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb")

            val SOFTWARE_REVISION_UUID: UUID = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb")

            val MANUFACTURER_NAME_UUID: UUID = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb")

        }

    }

}

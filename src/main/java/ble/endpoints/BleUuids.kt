/*
 * Holds the fixed UUIDs of the service and its two characteristics, which AccessPriorityWriter
 * advertises and matches during discovery and write results.
 */
package ble.endpoints

import java.util.UUID

class BleUuids {
    companion object {
        @JvmStatic
        val serviceUuid: UUID = UUID.fromString("d5cf9bb8-4350-495e-ad29-22dd56b2f130")
    }

    /**
     * These UUIDs differ from the service UUID only in their second group.
     */
    class CharacteristicUuids {
        companion object {
            @JvmStatic
            val userAccessPriorityUuid: UUID = UUID.fromString("d5cf9bb8-4351-495e-ad29-22dd56b2f130")

            @JvmStatic
            val packageNameUuid: UUID = UUID.fromString("d5cf9bb8-4352-495e-ad29-22dd56b2f130")
        }
    }
}

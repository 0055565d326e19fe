/*
 * Holds the fixed UUIDs used for matching: one service UUID and the data and command
 * characteristic UUIDs.
 */
package ble.endpoints

import java.util.UUID

class OtaUuids {
    companion object {
        val baseUuid: UUID = UUID.fromString("6e40a8d5-b5a3-f393-e0a9-e50e24dcca9e")
    }


    class CharacteristicUuids {
        companion object {
            val dataUuid: UUID = UUID.fromString("6e4011e8-b5a3-f393-e0a9-e50e24dcca9e")
            val commandUuid: UUID = UUID.fromString("6e40cb8f-b5a3-f393-e0a9-e50e24dcca9e")
        }
    }

}

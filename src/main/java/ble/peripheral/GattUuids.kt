/*
 * Holds the Bluetooth client characteristic configuration descriptor UUID.
 */
package ble.peripheral

import java.util.UUID

object GattUuids {

    val clientConfigUuid: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

}

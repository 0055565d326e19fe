package com.solnotor.android.sdk.tgbtlekit.endpoints.uart

import java.util.UUID

/**
 * The UART service over GATT: the Nordic UART Service UUIDs, on the same base as OtaUuids. The
 * endpoint writes to tx (the service's RX, 0002) and subscribes to rx (the service's TX, 0003).
 */
object UartUuids {
    val serviceUuid: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")

    object UartCharacteristics {
        fun txUuid(): UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
        fun rxUuid(): UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
    }
}

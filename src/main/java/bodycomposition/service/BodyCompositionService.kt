package bodycomposition.service

import java.util.UUID

/** Body Composition Service UUIDs, from the Bluetooth SIG's assigned numbers. */
object BodyCompositionService {
    val SERVICE: UUID = UUID.fromString("0000181b-0000-1000-8000-00805f9b34fb")

    object Characteristics {
        val FEATURE: UUID = UUID.fromString("00002a9b-0000-1000-8000-00805f9b34fb")
        val MEASUREMENT: UUID = UUID.fromString("00002a9c-0000-1000-8000-00805f9b34fb")
    }
}

/*
 * Turns a peripheral into string-keyed maps: an id and name map wrapping an advertisement map that
 * holds each key only when its value exists.
 */
package app.btle.events

fun Peripheral.toAdvertisementMap(): Map<String, Any> = buildMap<String, Any> {
    transmitPower?.let { put("txPowerLevel", it) }

    getManufacturerData()?.let { put("manufacturerData", it) }

    if (services.isNotEmpty()) {
        put("publishedServices", services.map { it.rawValue })
    }

    fitnessMachineType?.let { t ->
        t.toWireName()?.let { wire ->
            put("fitnessMachineClass", wire)
        }
    }
}

fun uint16ToBytes(value: Int): ByteArray {
    // Little-endian: low byte first, then the next byte
    return byteArrayOf(value.toByte(), (value shr 8).toByte())
}

fun Peripheral.toPeripheralMap(): Map<String, Any> = mapOf(
    "id" to id,
    "name" to name,
    "advertisementData" to toAdvertisementMap()
)

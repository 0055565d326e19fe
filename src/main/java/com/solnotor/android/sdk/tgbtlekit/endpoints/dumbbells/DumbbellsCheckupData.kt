package com.solnotor.android.sdk.tgbtlekit.endpoints.dumbbells

import com.google.gson.Gson
import ble.peripheral.bitsOfBytes

/**
 * Checkup result of the dumbbells' components.
 */
data class DumbbellsCheckupData(
    val inertialMeasurementUnit: Boolean,
    val magnetometer: Boolean,
    val flashMemory: Boolean,
    val lowSpeedExternalClock: Boolean,
    val highSpeedExternalClock: Boolean,
    val battery: Boolean,
    val button: Boolean
) {
    /** Serializes this model to JSON for transport. */
    fun toJson(): String = Gson().toJson(this)

    companion object {
        /**
         * Parses checkup payload.
         *
         * The first two bytes are skipped; the rest is read as bits, of which
         * the first seven are used.
         */
        fun fromBytes(data: ByteArray): DumbbellsCheckupData {
            // drop returns a List, and an input shorter than two bytes yields an empty one.
            val dataBytes = data.drop(2)
            // Any non-zero bit value counts as true.
            val bits: List<Boolean> = dataBytes.bitsOfBytes().map { it.toInt() != 0 }

            // bits[6] throws IndexOutOfBoundsException when fewer than seven bits remain after
            // dropping two bytes.
            return DumbbellsCheckupData(
                inertialMeasurementUnit = bits[0],
                magnetometer = bits[1],
                flashMemory = bits[2],
                lowSpeedExternalClock = bits[3],
                highSpeedExternalClock = bits[4],
                battery = bits[5],
                button = bits[6]
            )
        }
    }
}

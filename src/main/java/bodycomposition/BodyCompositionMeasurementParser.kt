package bodycomposition

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.content.Intent

import ble.peripheral.BroadcastSender
import ble.peripheral.isBitSet
import ble.peripheral.readDate

import bodycomposition.model.BodyCompositionMeasurement
import bodycomposition.service.BodyCompositionService

import parser.CharacteristicParser

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

/**
 * Stateful: builder and pending join a partial measurement to the packet that follows it. Use one
 * instance per device stream. The class is open so the Mi parser can replace the parsing.
 */
open class BodyCompositionMeasurementParser : CharacteristicParser {
    private var builder = BodyCompositionMeasurement.Builder()
    private var pending = false

    override val serviceUuids: List<UUID> get() {
        return listOf(BodyCompositionService.Characteristics.MEASUREMENT)
    }

    override fun parse(
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
        peripheral: BluetoothDevice,
        context: Context
    ) {
        // if the value is less than 4 bytes long it's an empty measurement, return
        if (value.size < 4) {
            // Four bytes hold the 16-bit flags and the 16-bit body fat, which are always read.
            return
        }

        // Create a ByteBuffer from the characteristic data and set to LITTLE_ENDIAN
        val buffer = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN)

        // field 0 (bit 12)
        val isPartial = buffer.isBitSet(12)
        // Body fat is in tenths of a percent. Example: raw 235 gives 23.5.
        val rawBodyFat = buffer.getShort(2)

        // field 0 (bit 0)
        val isMetric = !buffer.isBitSet(0)

        // A new builder is made only when no partial packet is waiting. Otherwise the second
        // packet adds to the first, and its body fat replaces the first one's.
        if (!pending) {
            builder = BodyCompositionMeasurement.Builder()
            // The mask reads the value unsigned. Raw 0xFFFF (65535) marks an unsuccessful
            // measurement. Only the first packet of a pair decides this.
            builder.setSuccessful((rawBodyFat.toInt() and 0xFFFF) < 65535)
        }

        // Field 2
        builder.setBodyFatPercentage(rawBodyFat / 10.0)

        // offset for field size
        var offset = 4

        // Field 0 (bit 1)
        if (buffer.isBitSet(1)) {
            builder.setTimestamp(buffer.readDate(offset))
            // The date takes 7 bytes.
            offset += 7
        }

        // Field 0 (bit 2)
        if (buffer.isBitSet(2)) {
            builder.setUserId(buffer.get(offset).toInt())
            offset++
        }

        // Field 0 (bit 3)
        if (buffer.isBitSet(3)) {
            builder.setBasalMetabolism(buffer.getShort(offset).toDouble())
            offset += 2
        }

        // Field 0 (bit 4)
        if (buffer.isBitSet(4)) {
            builder.setMusclePercentage(buffer.getShort(offset) / 10.0)
            offset += 2
        }

        // Field 0 (bit 5)
        if (buffer.isBitSet(5)) {
            builder.setMuscleMass(
                BodyCompositionMath.rawToWeight(
                    (buffer.getShort(offset).toInt() and 0xFFFF),
                    isMetric
                )
            )
            offset += 2
        }

        // Field 0 (bit 6)
        if (buffer.isBitSet(6)) {
            builder.setFatFreeMass(
                BodyCompositionMath.rawToWeight(
                    (buffer.getShort(offset).toInt() and 0xFFFF),
                    isMetric
                )
            )
            offset += 2
        }

        // Field 0 (bit 7)
        if (buffer.isBitSet(7)) {
            builder.setSoftLeanMass(
                BodyCompositionMath.rawToWeight(
                    (buffer.getShort(offset).toInt() and 0xFFFF),
                    isMetric
                )
            )
            offset += 2
        }

        // Field 0 (bit 8)
        if (buffer.isBitSet(8)) {
            builder.setBodyWaterMass(
                BodyCompositionMath.rawToWeight(
                    (buffer.getShort(offset).toInt() and 0xFFFF),
                    isMetric
                )
            )
            offset += 2
        }

        // Field 0 (bit 9)
        if (buffer.isBitSet(9)) {
            builder.setImpedance(buffer.getShort(offset) / 10.0)
            offset += 2
        }

        // Field 0 (bit 10)
        if (buffer.isBitSet(10)) {
            builder.setWeight(
                BodyCompositionMath.rawToWeight(
                    (buffer.getShort(offset).toInt() and 0xFFFF),
                    isMetric
                )
            )
            offset += 2
        }

        // Field 0 (bit 11)
        if (buffer.isBitSet(11)) {
            builder.setHeight(
                BodyCompositionMath.rawToLength(
                    (buffer.getShort(offset).toInt()),
                    isMetric
                )
            )
            offset += 2
        }

        // check if it's a partial measurement and pending is not true
        if (!pending && isPartial) {
            // set pending to true and return
            pending = true
        } else {
            // set pending to false, build the measurement and send it
            pending = false

            val measurement = builder.build()
            val intent = Intent("bcMeasurementSampled").apply {
                // Add extras that hold the device address and the parsed value
                putExtra("BluetoothDevice", peripheral.address)
                putExtra("bcMeasurement", measurement.toJson())
            }
            BroadcastSender.send(context, intent)
        }
    }
}

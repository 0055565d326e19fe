package bodycomposition

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.content.Intent
import android.util.Log

import ble.peripheral.BroadcastSender
import ble.peripheral.isBitSet
import ble.peripheral.readDate

import bodycomposition.model.BodyComposition
import bodycomposition.model.BodyCompositionMiMeasurement
import bodycomposition.model.UserData

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * This class replaces parsing completely and never calls super, so the base builder and pending
 * state are never used here. Only serviceUuids is inherited.
 */
class BodyCompositionMiParser(
    private val profile: UserData?
) : BodyCompositionMeasurementParser() {
    override fun parse(
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
        peripheral: BluetoothDevice,
        context: Context
    ) {
        // Make sure the value size is correct
        if (value.size != 13) {
            return
        }

        // Create a ByteBuffer from the characteristic data and set it to LITTLE_ENDIAN
        val buffer = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN)

        // Determine the unit of the measurement
        val isMetric = !buffer.isBitSet(0)

        val isImpedanceRecorded = buffer.isBitSet(9)
        val isStabilized = buffer.isBitSet(13)
        val isWeightRemoved = buffer.isBitSet(15)

        // get the timestamp
        val timestamp = buffer.readDate(2)
        val impedance = buffer.getShort(9)
        // This is true when raw impedance is 0xFFFE (65534), or when the reading is stabilized and
        // impedance is 0.
        val isMeasuringImpedance =
            !((impedance.toInt() and 0xFFFF) != 65534 && (!isStabilized || impedance.toInt() != 0))
        val weight =
            BodyCompositionMath.rawToWeight(buffer.getShort(11).toInt() and 0xFFFF, isMetric)

        // calculate the body composition
        var composition: BodyComposition? = null
        if (profile != null) {
            // Composition needs a profile, a recorded impedance and a weight still on the scale.
            composition = if (isImpedanceRecorded && !isWeightRemoved) {
                BodyCompositionMath.createMeasurement(
                    profile.height,
                    profile.age,
                    profile.sex,
                    weight,
                    impedance.toDouble()
                )
            } else {
                null
            }
        }

        // calculate bmi if a profile is set
        var bmi: Double? = null
        if (profile != null) {
            // BMI is computed whenever a profile exists, even without impedance. profile.height
            // goes in as centimetres.
            bmi = BodyCompositionMath.calculateBmi(profile.height, weight)
        }

        // The second argument is the inverse of isStabilized.
        val measurement = BodyCompositionMiMeasurement(
            isMeasuringImpedance,
            !isStabilized,
            isWeightRemoved,
            timestamp,
            bmi,
            weight,
            if (isImpedanceRecorded) impedance.toDouble() else null,
            composition
        )

        // The raw impedance is passed on unscaled, unlike the tenths used in the standard parser.
        Log.d(
            "BodyCompositionMiParser",
            "isMetric: " + isMetric + " includeImpedance: " + isImpedanceRecorded + " isWeightRem: " + isWeightRemoved +
                " isStabilized: " + isStabilized + " isMeasuringImpedance:" + isMeasuringImpedance +
                " impedance: " + impedance.toInt() + " weight: " + weight
        )

        val intent = Intent("bcMiMeasurementSampled").apply {
            // Add extras that hold the device address and the parsed value
            putExtra("BluetoothDevice", peripheral.address)
            putExtra("bcMiMeasurement", measurement.toJson())
        }
        BroadcastSender.send(context, intent)
    }
}

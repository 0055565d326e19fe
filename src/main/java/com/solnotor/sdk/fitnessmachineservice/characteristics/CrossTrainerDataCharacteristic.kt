/*
 * Decodes a cross trainer data value into a CrossTrainerData that this characteristic wrapper
 * keeps. Each update call reads a flag field from the start of the characteristic value. It then
 * walks the remaining bytes with one shared offset, reading each optional field only when its flag
 * is set. The local readers all advance that offset, so they must be called in the order the
 * fields sit in the value. The model is never reset, so a field absent from a packet keeps its
 * earlier value.
 */
package com.solnotor.sdk.fitnessmachineservice.characteristics

import android.bluetooth.BluetoothGattCharacteristic
import blue.gatt.core.base.BlueSDKCharacteristic
import com.solnotor.sdk.fitnessmachineservice.characteristics.util.toBits
import com.solnotor.sdk.fitnessmachineservice.model.crosstrainer.CrossTrainerData

internal class CrossTrainerDataCharacteristic(c: BluetoothGattCharacteristic)
    : BlueSDKCharacteristic(c.uuid, c.properties, c.permissions, c) {

    /**
     * Reused across updates; each call overwrites only the fields present in the current packet,
     * plus the movement direction.
     */
    private var data: CrossTrainerData = CrossTrainerData()

    override fun update(): Boolean {

        // Byte position in the value, moved forward by every reader below; it restarts at zero on
        // each call.
        var offset = 0

        // The flag field is read from the first bytes of the value, one boolean per bit
        fun BluetoothGattCharacteristic.getFlags(size: Int = 3): List<Boolean> {
            return value
                    .take(size)
                    .toBits()
                    .map { it.toInt() != 0 }
                    .also { offset += size }
        }

        // Reads at the current offset, and the post-increment then moves one byte past it.
        fun BluetoothGattCharacteristic.getNextUInt8(): Int {
            return getIntValue(
                    BluetoothGattCharacteristic.FORMAT_UINT8, offset++)
        }

        fun BluetoothGattCharacteristic.getNextUInt16(): Int {
            return getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset).also { offset += 2 }
        }

        fun BluetoothGattCharacteristic.getNextSInt16(): Int {
            return getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, offset).also { offset += 2 }
        }

        // Little-endian: least significant byte first
        fun BluetoothGattCharacteristic.getNextUInt24(): Int {
            // Operands are evaluated left to right, so bytes 0x10, 0x27, 0x00 give 16 + (39 shl 8)
            // + 0 = 10000.
            return getNextUInt8() +
                    (getNextUInt8() shl 8) +
                    (getNextUInt8() shl 16)
        }

        val flags = characteristic.getFlags()
        // When this bit is set, the instantaneous speed field is absent and update returns false.
        val moreData = flags[0]
        val averageSpeedPresent = flags[1]
        val totalDistancePresent = flags[2]
        val stepCountPresent = flags[3]
        val strideCountPresent = flags[4]
        val elevationGainPresent = flags[5]
        val inclinationPresent = flags[6]
        val resistanceLevelPresent = flags[7]
        val instantaneousPowerPresent = flags[8]
        val averagePowerPresent = flags[9]
        val expendedEnergyPresent = flags[10]
        val heartRatePresent = flags[11]
        val metabolicEquivalentPresent = flags[12]
        val elapsedTimePresent = flags[13]
        val remainingTimePresent = flags[14]
        val movementDirection = flags[15]

        // Raw values are in hundredths, so a raw 1250 becomes 12.5.
        if (!moreData) data.instantaneousSpeed = characteristic.getNextUInt16() / 100.0
        if (averageSpeedPresent) data.averageSpeed = characteristic.getNextUInt16() / 100.0
        if (totalDistancePresent) data.totalDistance = characteristic.getNextUInt24()
        if (stepCountPresent) {
            data.stepPerMinute = characteristic.getNextUInt16()
            data.averageStepRate = characteristic.getNextUInt16()
        }
        if (strideCountPresent) data.strideCount = characteristic.getNextUInt16()
        if (elevationGainPresent) {
            // Raw values are in tenths, so a raw 35 becomes 3.5.
            data.positiveElevationGain = characteristic.getNextUInt16() / 10.0
            data.negativeElevationGain = characteristic.getNextUInt16() / 10.0
        }
        if (inclinationPresent) {
            // These are signed tenths, so a raw -25 becomes -2.5.
            data.inclination = characteristic.getNextSInt16() / 10.0
            data.rampAngleSetting = characteristic.getNextSInt16() / 10.0
        }
        if (resistanceLevelPresent) data.resistanceLevel = characteristic.getNextUInt16()
        if (instantaneousPowerPresent) data.instantaneousPower = characteristic.getNextUInt16()
        if (averagePowerPresent) data.averagePower = characteristic.getNextUInt16()
        if (expendedEnergyPresent) {
            data.totalEnergy = characteristic.getNextUInt16()
            data.energyPerHour = characteristic.getNextUInt16()
            // Energy per minute is one byte, unlike the two 16-bit energy fields before it.
            data.energyPerMinute = characteristic.getNextUInt8()
        }
        if (heartRatePresent) data.heartRate = characteristic.getNextUInt8()
        if (metabolicEquivalentPresent) data.metabolicEquivalent = characteristic.getNextUInt8() / 10.0
        if (elapsedTimePresent) data.elapsedTime = characteristic.getNextUInt16()
        if (remainingTimePresent) data.remainingTime = characteristic.getNextUInt16()
        // Set on every call, not only when a flag is present: a set bit gives Backward, a clear
        // bit gives Forward.
        data.movementDirection = if (movementDirection) Direction.Backward else Direction.Forward
        return !moreData
    }

    enum class Direction {

        Forward, Backward
    }
}

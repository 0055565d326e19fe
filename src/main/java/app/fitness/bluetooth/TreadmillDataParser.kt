/*
 * Decodes treadmill measurement notifications into a TreadmillData object that lives across calls.
 * It broadcasts that object as JSON with the device address when a notification has the More Data
 * flag clear. Each call reads the flags, then consumes the optional fields in flag order through
 * local readers that share one running offset, scaling raw integers into decimals. data and
 * moreData carry over between calls, so partial notifications merge and the sample is reset only
 * on the call after a broadcast.
 */
package app.fitness.bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.content.Intent
import ble.peripheral.BroadcastSender
import ble.peripheral.bitsOfBytes
import solnotor.fitness.endpoint.FitnessUuids
import parser.CharacteristicParser

/**
 * Parses Bluetooth Generic Attribute Profile (GATT) Characteristic Values for Treadmill Data
 * Characteristic.
 */
class TreadmillDataParser : CharacteristicParser {

    override val serviceUuids = listOf(FitnessUuids.Characteristics.treadmillData())
    private var data = TreadmillData()
    private var moreData = true

    override fun parse(characteristic: BluetoothGattCharacteristic, value: ByteArray, peripheral: BluetoothDevice, context: Context) {
        var offset = 0
        // Takes its bits from the start of value rather than from offset, so it only works as the
        // first read; it then moves offset past the flags.
        fun readFlags(size: Int = 2)
                = value.take(size).bitsOfBytes().map { bit -> bit != 0 }.also { offset += size }
        fun readUint8(): Int
                = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset++)
        fun readUint16(): Int
                = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset).also { offset += 2 }
        fun readSint16(): Int
                = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, offset).also { offset += 2 }
        // Little-endian 24-bit unsigned value
        fun readUint24(): Int {
            val a = readUint8()
            val b = readUint8()
            val c = readUint8()
            // The bytes 0x10, 0x27, 0x00 give 16 + 9984 + 0 = 10000.
            return (a shl 0) + (b shl 8) + (c shl 16)
        }

        // A sample split over several notifications is collected until "More Data" is clear
        if (!moreData) {
            data = TreadmillData()
        }
        /*
         * Flags bitfield:
         *  0. More Data
         *  1. Average Speed
         *  2. Total Distance
         *  3. Inclination and Ramp Angle
         *  4. Elevation Gain
         *  5. Instantaneous Pace
         *  6. Average Pace
         *  7. Expended Energy
         *  8. Heart Rate
         *  9. Metabolic Equivalent
         * 10. Elapsed Time
         * 11. Remaining Time
         * 12. Force on belt & Power
         */
        val flags = readFlags()
        moreData = flags[0]
        val isAverageSpeedPresent = flags[1]
        val isTotalDistancePresent = flags[2]
        val isInclinationPresent = flags[3]
        val isElevationGainPresent = flags[4]
        val isInstantaneousPacePresent = flags[5]
        val isAveragePacePresent = flags[6]
        val isExpendedEnergyPresent = flags[7]
        val isHeartRatePresent = flags[8]
        val isMetabolicEquivalentPresent = flags[9]
        val isElapsedTimePresent = flags[10]
        val isRemainingTimePresent = flags[11]
        val isForceAndPowerPresent = flags[12]

        // Instantaneous speed is present only when More Data is clear. It is sent in hundredths,
        // so raw 1250 becomes 12.5.
        if (!moreData) {
            data.speed = readUint16().div(100.0)
        }

        // The reads must keep this order, because each one advances the shared offset, and
        // skipping or reordering a block would shift every later field.
        if (isAverageSpeedPresent) {
            data.averageSpeed = readUint16().div(100.0)
        }

        if (isTotalDistancePresent) {
            data.distance = readUint24()
        }

        if (isInclinationPresent) {
            // Read as signed, so raw -15 gives -1.5.
            data.inclination = readSint16().div(10.0)  // Inclination
            data.rampAngle = readSint16().div(10.0)  // Ramp Angle
        }

        if (isElevationGainPresent) {
            data.positiveElevationGain = readUint16().div(10.0)  // Positive Elevation Gain
            data.negativeElevationGain = readUint16().div(10.0)  // Negative Elevation Gain
        }

        if (isInstantaneousPacePresent) {
            // Assigning through the pace setter also overwrites speed with 3600 / pace, so raw 50
            // gives pace 5.0 and speed 720.0, replacing any speed read above.
            data.pace = readUint8().div(10.0)  // Instantaneous Pace
        }

        if (isAveragePacePresent) {
            // Likewise replaces averageSpeed with 3600 / averagePace, or with null when the raw
            // byte is 0.
            data.averagePace = readUint8().div(10.0)
        }

        if (isExpendedEnergyPresent) {
            data.expendedEnergy = readUint16()  // Total Energy
            // 0xFFFF for energy per hour and 0xFF for energy per minute become null, while total
            // energy is stored as read.
            data.energyPerHour = readUint16().let { number -> if (number == 0xFFFF) null else number }  // Energy Per Hour
            data.energyPerMinute = readUint8().let { number -> if (number == 0xFF) null else number }
        }

        if (isHeartRatePresent) {
            data.heartRate = readUint8()
        }

        if (isMetabolicEquivalentPresent) {
            data.metabolicEquivalent = readUint8().div(10.0)
        }

        if (isElapsedTimePresent) {
            data.time = readUint16()
        }

        if (isRemainingTimePresent) {
            data.remainingTime = readUint16()
        }

        if (isForceAndPowerPresent) {
            // Both are read as signed 16-bit values, so a raw 0xFFFF yields -1.
            data.forceOnBelt = readSint16()  // "Force on Belt"
            data.power = readSint16()  // "Power Output"
        }

        if (!moreData) {
            BroadcastSender.send(context, Intent("fmTreadmillDataSampled").apply {
                putExtra("BluetoothDevice", peripheral.address)
                putExtra("fmTreadmillData", this@TreadmillDataParser.data.toJson())
            })
        }
    }
}

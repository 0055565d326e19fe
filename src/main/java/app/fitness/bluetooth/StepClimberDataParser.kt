/*
 * Decodes step climber measurement notifications into a StepClimberData object that is kept
 * between calls. It broadcasts that object as JSON once a notification arrives with the More Data
 * flag clear. Each parse call reads a two-byte flags field, then moves a running byte offset
 * through the optional fields in flag order, using local readers that read from the characteristic
 * and advance the offset. Because data and moreData persist in the instance, fields from several
 * notifications merge into one sample. That sample is replaced by an empty one only on the call
 * after a broadcast.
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
 * Parses Bluetooth Generic Attribute Profile (GATT) Characteristic Values for Step Climber Data
 * Characteristic.
 */
class StepClimberDataParser : CharacteristicParser {

    override val serviceUuids = listOf(FitnessUuids.Characteristics.stepClimberData())
    private var data = StepClimberData()
    /**
     * Starts true so the first call keeps the freshly created data instead of replacing it.
     */
    private var moreData = true

    override fun parse(characteristic: BluetoothGattCharacteristic, value: ByteArray, peripheral: BluetoothDevice, context: Context) {
        var offset = 0
        fun readUint8(): Int
                = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset++)
        fun readUint16(): Int
                = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset).also { offset += 2 }

        // A sample split over several notifications is collected until "More Data" is clear
        if (!moreData) {
            data = StepClimberData()
        }

        /*
         * Flags bitfield:
         *  0. More Data
         *  1. Instantaneous Step Rate
         *  2. Average Step Rate
         *  3. Elevation Gain
         *  4. Energy measurement
         *  5. Heart Rate measurement
         *  6. Metabolic Equivalent
         *  7. Elapsed Time
         *  8. Remaining Time
         */
        val flags = value.take(2).bitsOfBytes().map { bit -> bit != 0 }.also { offset += 2 }
        // When More Data is clear, floors and steps follow the flags, and this notification
        // completes the sample and triggers the broadcast below.
        moreData = flags[0]

        if (!moreData) {
            data.floors = readUint16()
            data.steps = readUint16()
        }

        if (flags[1]) {
            data.stepRate = readUint16()
        }

        if (flags[2]) {
            data.averageStepRate = readUint16()
        }

        if (flags[3]) {
            data.elevationGain = readUint16()
        }

        if (flags[4]) {
            // 0xFFFF, and 0xFF for the one-byte per-minute value, is read as not available and
            // stored as null, so raw 65535 gives null while 120 stays 120.
            data.expendedEnergy = readUint16().let { number -> if (number == 0xFFFF) null else number }
            data.energyPerHour = readUint16().let { number -> if (number == 0xFFFF) null else number }
            data.energyPerMinute = readUint8().let { number -> if (number == 0xFF) null else number }
        }

        if (flags[5]) {
            data.heartRate = readUint8()
        }

        if (flags[6]) {
            // The raw value is in tenths, so 42 becomes 4.2.
            data.metabolicEquivalent = readUint8().div(10.0)
        }

        if (flags[7]) {
            data.time = readUint16()
        }

        if (flags[8]) {
            data.remainingTime = readUint16()
        }

        if (!moreData) {
            BroadcastSender.send(context, Intent("fmStepClimberDataSampled").apply {
                putExtra("BluetoothDevice", peripheral.address)
                putExtra("fmStepClimberData", this@StepClimberDataParser.data.toJson())
            })
        }
    }
}

/*
 * Decodes cross trainer data notifications into one CrossTrainerData object that persists across
 * calls, and broadcasts that object as JSON. parse reads three flag bytes and then moves a running
 * offset through the payload. It reads each field only when its flag is set and advances by that
 * field's width, so a field's position depends on every present field before it. Fields absent
 * from a packet keep their values from earlier packets. A packet with its first flag set only
 * merges its fields; the next packet with that flag clear supplies speed and sends the merged
 * data.
 */
package com.solnotor.android.sdk.tgbtlekit.endpoints.fitnessMachine.parsers

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.content.Intent
import ble.peripheral.BroadcastSender
import ble.peripheral.bitsOfBytes
import solnotor.fitness.endpoint.FitnessUuids
import parser.CharacteristicParser
import java.util.UUID

class CrossTrainerDataParser : CharacteristicParser {
    constructor() {
        serviceUuids = listOf(
            FitnessUuids.Characteristics.crossTrainerData()
        )
        // parse changes this object's fields and never replaces it, so it holds the latest value
        // of each field over all packets parsed so far.
        lastYieldedData = CrossTrainerData()
        initialPacket = true
    }

    var lastYieldedData : CrossTrainerData
    private var initialPacket : Boolean

    override var serviceUuids : List<UUID>

    override fun parse(characteristic: BluetoothGattCharacteristic, value : ByteArray, peripheral: BluetoothDevice, context: Context) {

        var offset = 0

        // The flags are consumed one at a time through index, in a fixed order that mirrors the
        // field order below, so moving a block changes which flag it reads and which bytes it
        // decodes.
        val flagBytes : List<Boolean> = value.take(3).bitsOfBytes().map {
            it != 0
        }
        // Field data starts after the three flag bytes; every read below takes its bytes from the
        // characteristic at this offset, not from the value array.
        offset += 3

        var index = 0


        // A set first flag means the packet carries no speed, is followed by another and is not
        // broadcast; a clear flag means speed is present and this packet completes the update.
        initialPacket = flagBytes[index++] //more data flag has inverted logic

        if(!initialPacket) {
            // Hundredths: raw 1234 gives 12.34.
            lastYieldedData.speed = readUint16(characteristic, offset) / 100.0 // Kph (instantaneous speed) *
            offset += 2
        }

        val averageSpeedPresent = flagBytes[index++] //Kph
        if(averageSpeedPresent) {
            lastYieldedData.averageSpeed = readUint16(characteristic, offset) / 100.0 // Kph
            offset += 2
        }

        val distancePresent = flagBytes[index++]
        if(distancePresent) {
            lastYieldedData.distance = readUint24(characteristic, offset) //mt
            offset += 3
        }

        val stepsPerMinutePresent = flagBytes[index++]
        if(stepsPerMinutePresent) {
            val stepPerMin = readUint16(characteristic, offset)
            // 65535, the largest unsigned 16-bit value, marks the rate as not available and sets
            // the field to null instead of keeping an older value.
            lastYieldedData.stepRate = if(stepPerMin == 65535) null else stepPerMin // steps per minute
            offset += 2

            val avgStepPerMin = readUint16(characteristic, offset)
            lastYieldedData.averageStepRate = if(avgStepPerMin == 65535) null else avgStepPerMin // steps per minute
            offset += 2
        }

        val stridePresent = flagBytes[index++]

        if(stridePresent) {
            lastYieldedData.strides = readUint16(characteristic, offset)
            offset += 2
        }

        val elevationPresent = flagBytes[index++]

        if(elevationPresent) {
            lastYieldedData.positiveElevationGain = readUint16(characteristic, offset) //meters
            offset += 2

            lastYieldedData.negativeElevationGain = readUint16(characteristic, offset) //meters
            offset += 2
        }

        val inclinationPresent = flagBytes[index++]

        if(inclinationPresent) {
            // Inclination and ramp angle are signed tenths: raw -25 gives -2.5. The largest signed
            // value, 0x7FFF, means not available.
            val inclination = readSint16(characteristic, offset)
            lastYieldedData.inclination = if(inclination == 0x7FFF) null else inclination / 10.0// percentage *
            offset += 2

            val rampAngle = readSint16(characteristic, offset)
            lastYieldedData.rampAngle = if(rampAngle == 0x7FFF) null else rampAngle / 10.0// degrees *
            offset += 2
        }

        val resistancePresent = flagBytes[index++]

        if(resistancePresent) {
            lastYieldedData.resistanceLevel = readUint16(characteristic, offset) //Step metric
            offset += 2
        }

        val powerPresent = flagBytes[index++]

        if(powerPresent) {
            lastYieldedData.power = readUint16(characteristic, offset) //Watt
            offset += 2
        }

        val averagePowerPresent = flagBytes[index++]

        if(averagePowerPresent) {
            lastYieldedData.averagePower = readUint16(characteristic, offset)// Watt
            offset += 2
        }

        val expendedEnergyPresent = flagBytes[index++]

        if(expendedEnergyPresent) {
            val totalEnergy = readUint16(characteristic, offset)
            // The same 65535 marker applies to both energy totals; energy per minute is a single
            // byte, so 255 marks it not available.
            lastYieldedData.expendedEnergy = if(totalEnergy == 65535) null else totalEnergy// Kcal
            offset += 2

            val energyPerHour = readUint16(characteristic, offset)
            lastYieldedData.energyPerHour = if(energyPerHour == 65535) null else energyPerHour// Kcal/h
            offset += 2

            val energyPerMinute = readUint8(characteristic, offset)
            lastYieldedData.energyPerMinute = if(energyPerMinute == 255) null else energyPerMinute
            offset += 1
        }

        val heartRatePresent = flagBytes[index++]

        if(heartRatePresent) {
            lastYieldedData.heartRate = readUint8(characteristic, offset)// BPM
            offset += 1
        }

        val metabolicEqPresent = flagBytes[index++]

        if(metabolicEqPresent) {
            // A single byte of tenths: raw 45 gives 4.5.
            lastYieldedData.metabolicEquivalent = readUint8(characteristic, offset) / 10.0// *
            offset += 1

        }

        val elapsedTimePresent = flagBytes[index++]

        if(elapsedTimePresent) {
            lastYieldedData.time =  readUint16(characteristic, offset)// seconds
            offset += 2
        }

        val remainingTimePresent = flagBytes[index++]

        if(remainingTimePresent) {
            lastYieldedData.remainingTime = readUint16(characteristic, offset)// seconds
            offset += 2
        }

        // This is the last flag parse reads; any later flag bits are ignored.
        val movementDirection = flagBytes[index++]

        // Each packet gives the direction: backward while the bit is set, forward again once clear.
        lastYieldedData.movementDirection = if(movementDirection) CrossTrainerData.Direction.backward else CrossTrainerData.Direction.forward


        // Only a completing packet broadcasts, so an update split over several packets is sent
        // once, with all its parts merged.
        if(!initialPacket) {
            val intent = Intent("fmCrossTrainerDataSampled")
            intent.putExtra("BluetoothDevice", peripheral.address)
            intent.putExtra("fmCrossTrainerData", lastYieldedData.toJson())
            BroadcastSender.send(context, intent)
        }
    }

    private fun readUint8(char : BluetoothGattCharacteristic, offset : Int) : Int {
        val v = char.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset)
        return v
    }

    private  fun readSint16(char : BluetoothGattCharacteristic, offset : Int) : Int {
        val v = char.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, offset)
        return v
    }

    private  fun readUint16(char : BluetoothGattCharacteristic, offset : Int) : Int {
        val v = char.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset)
        return v
    }

    // little-endian 24-bit unsigned value
    private fun readUint24(char : BluetoothGattCharacteristic, offset: Int) : Int{
        // Bytes 0x10, 0x27, 0x00 give (0x00 shl 16) + (0x27 shl 8) + 0x10 = 10000.
        val first = readUint8(char, offset)
        val second = readUint8(char, offset + 1)
        val third = readUint8(char, offset + 2)

        val v = (third shl 16) + (second shl 8) + first
        return v
    }
}

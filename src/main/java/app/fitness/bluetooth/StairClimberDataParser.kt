/*
 * Decodes stair climber data notifications into a StepClimberData and broadcasts it as JSON.
 * Packets merge as in the rower parser: while the first flag says more data follows, later packets
 * fill the same object, and a packet without it triggers the broadcast and a fresh object on the
 * next call. Local readers share one cursor, so fields must be read in flag order.
 */
package app.fitness.bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.content.Intent
import ble.peripheral.BroadcastSender
import ble.peripheral.bitsOfBytes
import parser.CharacteristicParser
import kotlin.jvm.internal.Ref
import solnotor.fitness.endpoint.FitnessUuids
import java.util.UUID

class StairClimberDataParser : CharacteristicParser {

    override val serviceUuids: List<UUID> = listOf(FitnessUuids.Characteristics.stairClimberData())

    var stepClimberData = StepClimberData()
    var moreData = true

    override fun parse(
        characteristic : BluetoothGattCharacteristic,
        value : ByteArray,
        peripheral: BluetoothDevice,
        context : Context)
    {
        if (!moreData)
            stepClimberData = StepClimberData()

        val position = Ref.IntRef()
        var flags = value.take(2).bitsOfBytes()
            .map { it != 0 }
            .also { position.element += 2 }

        moreData = flags[0]

        // Each reader returns the value at the cursor and then advances it by the field width, 2
        // or 1 bytes.
        fun readUint16(): Int = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, position.element).also { position.element += 2 }
        fun readUint8(): Int = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, position.element).also { position.element++}

        // Floors appear only in packets that complete a sample.
        if (!moreData)
            stepClimberData.floors = readUint16()

        if (flags[1])
            stepClimberData.stepRate = readUint16()

        if (flags[2])
            stepClimberData.averageStepRate = readUint16()

        if (flags[3])
            stepClimberData.elevationGain = readUint16()

        if (flags[4])
            stepClimberData.steps = readUint16()

        if (flags[5]) {
            // All-ones raw values, 65535 for the 16-bit fields and 255 for the 8-bit one, are
            // stored as null; the block always consumes 5 bytes.
            val expendedEnergy = readUint16()
            stepClimberData.expendedEnergy = if (expendedEnergy != 65535) expendedEnergy else null
            val energyPerHour = readUint16()
            stepClimberData.energyPerHour = if (energyPerHour != 65535) energyPerHour else null
            val energyPerMinute = readUint8()
            stepClimberData.energyPerMinute = if (energyPerMinute != 255) energyPerMinute else null
        }

        if (flags[6])
            stepClimberData.heartRate = readUint8()

        if (flags[7])
            // Raw 45 gives 4.5.
            stepClimberData.metabolicEquivalent = readUint8() / 10.0

        if (flags[8])
            stepClimberData.time = readUint16()

        if (flags[9])
            stepClimberData.remainingTime = readUint16()


        // Broadcasts with the device address and the JSON of the merged object.
        if (!moreData)
        {
            BroadcastSender.send(context, Intent("fmStepClimberDataSampled") .apply {
                putExtra("BluetoothDevice", peripheral.address)
                putExtra("fmStepClimberData", stepClimberData.toJson())
            })
        }


    }
}

/*
 * Decodes rower data notifications into a RowerData and broadcasts it as JSON. Each call reads two
 * flag bytes, then walks the optional fields in a fixed order with one byte cursor, so each
 * present field shifts every later offset. While a packet's first flag says more data follows,
 * later packets keep filling the same object; a packet without it completes the sample, sends the
 * broadcast and makes the next call start fresh.
 */
package app.fitness.bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.FORMAT_SINT16
import android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT16
import android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT8
import android.content.Context
import android.content.Intent
import ble.peripheral.BroadcastSender
import ble.peripheral.bitsOfBytes
import parser.CharacteristicParser
import kotlin.jvm.internal.Ref
import solnotor.fitness.endpoint.FitnessUuids
import java.util.UUID

class RowerDataReceiver : CharacteristicParser {



    companion object {
       /**
        * Turns the first fieldByteCount bytes into one boolean per bit, in bitsOfBytes order, and
        * moves position past them.
        */
       private fun BluetoothGattCharacteristic.readFlags(
            value: ByteArray,
            position: Ref.IntRef,
            fieldByteCount: Int = 2
        ): List<Boolean> =
            value.take(fieldByteCount).bitsOfBytes()
                .map { bit -> bit != 0 }
                .also { position.element += fieldByteCount }
    }

    override val serviceUuids: List<UUID> = listOf(FitnessUuids.Characteristics.rowerDataUuid())

    var rowerData = RowerData()
    /**
     * Starts true so the first call keeps the initial empty RowerData instead of replacing it;
     * afterwards it holds the previous packet's first flag.
     */
    var moreData = true

    override fun parse(
        characteristic : BluetoothGattCharacteristic,
        value : ByteArray,
        peripheral: BluetoothDevice,
        context : Context)
    {
        if (!moreData)
            rowerData = RowerData()

        // Cursor starts at 0 and readFlags moves it to 2; getIntValue reads the characteristic's
        // own stored bytes while the flag tests below read value, so both must hold the same
        // packet.
        val position = Ref.IntRef()
        val flags = characteristic.readFlags(value, position)
        moreData = flags[0]

        //  if false, instantaneous Stroke Rate (unsigned int8, resolution 0.5) present
        //  and instantaneous Stroke Count (unsigned int16) present
        if (!moreData) {
            // Raw 51 gives a stroke rate of 25.5; the stroke count follows at the next byte, and
            // the extra 2 leaves the cursor 3 bytes on.
            rowerData.strokeRate = characteristic.getIntValue(FORMAT_UINT8, position.element) / 2.0
            rowerData.strokes = characteristic.getIntValue(FORMAT_UINT16, ++position.element)
            position.element += 2
        }

        //  Average Stroke Rate is an 8-bit field so always only take one element
        if ((value[0].toInt() and 0x02) == 0x02) {
            rowerData.averageStrokeRate = characteristic.getIntValue(FORMAT_UINT8, position.element++) / 2.0
        }

        if ((value[0].toInt() and 0x04) == 0x04) {
            // Distance is a 24-bit little-endian number built from three bytes, e.g. 0x10, 0x27,
            // 0x00 gives 10000; the two pre-increments plus the post-increment move the cursor 3
            // bytes.
            val byte0 = characteristic.getIntValue(FORMAT_UINT8, position.element)
            val byte1 = characteristic.getIntValue(FORMAT_UINT8, ++position.element)
            val byte2 = characteristic.getIntValue(FORMAT_UINT8, ++position.element)
            position.element++
            rowerData.distance = byte0 or (byte1 shl 8) or (byte2 shl 16)

        }

        if ((value[0].toInt() and 0x08) == 0x08) {
            rowerData.pace = characteristic.getIntValue(FORMAT_UINT16, position.element)
            position.element += 2
        }


        if ((value[0].toInt() and 0x10) == 0x10) {
            rowerData.averagePace = characteristic.getIntValue(FORMAT_UINT16, position.element)
            position.element += 2
        }


        if ((value[0].toInt() and 0x20) == 0x20) {
            // Power, average power and resistance level are read as signed 16-bit values, so raw
            // 0xFFFF becomes -1.
            rowerData.power = characteristic.getIntValue(FORMAT_SINT16, position.element)
            position.element += 2
        }


        if ((value[0].toInt() and 0x40) == 0x40) {
            rowerData.averagePower = characteristic.getIntValue(FORMAT_SINT16, position.element)
            position.element += 2
        }


        if ((value[0].toInt() and 0x80) == 0x80) {
            rowerData.resistanceLevel = characteristic.getIntValue(FORMAT_SINT16, position.element)
            position.element += 2
        }


        if ((value[1].toInt() and 0x01) == 0x01) {
            rowerData.expendedEnergy = characteristic.getIntValue(FORMAT_UINT16, position.element)
            position.element += 2
            rowerData.energyPerHour = characteristic.getIntValue(FORMAT_UINT16, position.element)
            position.element += 2
            rowerData.energyPerMinute = characteristic.getIntValue(FORMAT_UINT8, position.element++)
        }


        //  Heart rate is 8-bit field so always only take one element
        if ((value[1].toInt() and 0x02) == 0x02) {
            rowerData.heartRate = characteristic.getIntValue(FORMAT_UINT8, position.element++)
        }


        //  Metabolic equivalent is 8-bit field and a factor 0.1 is applied
        if ((value[1].toInt() and 0x04) == 0x04) {
            rowerData.metabolicEquivalent = characteristic.getIntValue(FORMAT_UINT8, position.element++) / 10.0
        }


        if ((value[1].toInt() and 0x08) == 0x08) {
            rowerData.time = characteristic.getIntValue(FORMAT_UINT16, position.element)
            position.element += 2
        }


        if ((value[1].toInt() and 0x10) == 0x10) {
            // As the last field, the cursor is not advanced after it.
            rowerData.remainingTime = characteristic.getIntValue(FORMAT_UINT16, position.element)
        }

        if (!moreData)
        {
            BroadcastSender.send(context, Intent("fmRowerDataSampled") .apply {
                putExtra("BluetoothDevice", peripheral.address)
                putExtra("fmRowerData", rowerData.toJson())
            })
        }
    }
}

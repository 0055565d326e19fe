/*
 * Turns a control point notification into a Result and broadcasts it. The broadcast carries the
 * device address, the result as JSON and the raw bytes as JSON. serviceUuids holds the control
 * point UUID taken from FitnessUuids.
 */
package app.fitness.bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.content.Intent
import parser.CharacteristicParser
import com.solnotor.android.sdk.tgbtlekit.endpoints.fitnessMachine.parsers.FitnessMachineControlPoint.Result
import ble.peripheral.BroadcastSender
import ble.peripheral.bytesToJson
import solnotor.fitness.endpoint.FitnessUuids
import java.util.UUID

class FitnessMachineResponseHandler : CharacteristicParser {
    override var serviceUuids: List<UUID> = listOf(FitnessUuids.Characteristics.controlPoint())

    override fun parse(
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
        peripheral: BluetoothDevice,
        context: Context
    ) {
        // A response starts with opcode 0x80; the result code sits at index 2
        val result =
            if (value.size >= 3 && value.getOrNull(0) == 0x80.toByte()) {
                    // Index 1 is not read. A result byte that matches no entry's value yields
                    // null, which then falls to Result.unknown.
                    Result.entries.firstOrNull { it.value == value.getOrNull(2) }
                } else {
                    // Values shorter than three bytes, or not starting with 0x80, also end as
                    // Result.unknown.
                    null
                } ?: Result.unknown

        // Receivers must filter on this exact action string and extra keys.
        val intent = Intent("fmControlPointResultReceived")
        intent.putExtra("BluetoothDevice", peripheral.address)
        intent.putExtra("fmControlPointResult", result.toJson())
        intent.putExtra("fmControlPointRawData", value.bytesToJson())
        BroadcastSender.send(context, intent)
    }
}

/*
 * Decodes joystick characteristic bytes into a PhysicalSensorSample and broadcasts it as JSON
 * along with the device address. parse picks a layout by payload length: five or more bytes means
 * two joysticks, three or four bytes means one joystick, and anything shorter is dropped. The
 * broadcast goes through BroadcastSender under the action "tgPhysicalSensorDataSampled".
 */
package app.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.content.Intent

import app.btle.events.JoystickState
import app.btle.events.PhysicalSensorSample

import parser.CharacteristicParser

import com.solnotor.btle_dart.models.JoystickPosition
import com.solnotor.btle_dart.models.JoystickType

import ble.peripheral.BroadcastSender

import java.util.UUID

class JoystickSensorHandler : CharacteristicParser {

    //region Public methods & operators

    override var serviceUuids: List<UUID> = listOf(UUID.fromString("00003b6f-0000-1000-8000-00805f9b34fb"))

    override fun parse(
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
        peripheral: BluetoothDevice,
        context: Context,
    ) {
        // Example: bytes [0,0,1,2,1] give button pressed, right joystick DOWN and left joystick
        // UP, since byte 3 of 2 maps to DOWN and byte 4 of 1 maps to UP.
        val sample = when {
            // Two joysticks: byte 2 is the button flag, bytes 3 and 4 the positions.
            value.size >= 5 -> {
                // Byte 2 must equal exactly 1 to count as a press, so any other value, including
                // 2, reads as not pressed.
                PhysicalSensorSample(
                    mainButtonPressed = value[2] == 1.toByte(),
                    joystick = listOf(
                        JoystickState(JoystickPosition.parsePosition(value[3]), JoystickType.RIGHT),
                        JoystickState(JoystickPosition.parsePosition(value[4]), JoystickType.LEFT),
                    ),
                )
            }
            // Single joystick: byte 0 is up, byte 1 down, byte 2 the button flag.
            value.size >= 3 -> {
                PhysicalSensorSample(
                    mainButtonPressed = value[2] == 1.toByte(),
                    joystick = listOf(
                        JoystickState(
                            position =
                                when {
                                    // Up is checked before down, so a payload with both bytes 0
                                    // and 1 set reads as UP.
                                    value[0] == 1.toByte() -> JoystickPosition.UP
                                    value[1] == 1.toByte() -> JoystickPosition.DOWN
                                    else -> JoystickPosition.IDLE
                                },
                            type = JoystickType.UNKNOWN,
                        ),
                    ),
                )
            }
            else -> null
        }
        // Payloads under three bytes produce no broadcast.
        if (sample == null) return
        BroadcastSender.send(
            context = context,
            intent = Intent("tgPhysicalSensorDataSampled").apply {
                // This extra holds the address string, not the BluetoothDevice object.
                putExtra("BluetoothDevice", peripheral.address)
                putExtra("tgPhysicalSensorData", sample.toJson())
            },
        )
    }
    //endregion
}

package app.ble

import com.solnotor.btle_dart.models.JoystickPosition

/**
 * Position for a joystick byte: 1 is up, 2 is down, anything else idle.
 */
internal fun JoystickPosition.Companion.parsePosition(value: Byte): JoystickPosition {
    // Bytes are signed, so 0xFF compares as -1 and gives IDLE.
    return when {
        value.toInt() == 1 -> JoystickPosition.UP
        value.toInt() == 2 -> JoystickPosition.DOWN
        else -> JoystickPosition.IDLE
    }
}

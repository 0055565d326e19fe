/*
 * Pairs a joystick's position with its type as one value.
 */
package app.btle.events

import com.solnotor.btle_dart.models.JoystickPosition
import com.solnotor.btle_dart.models.JoystickType

data class JoystickState(
    val position: JoystickPosition,
    val type: JoystickType,
)

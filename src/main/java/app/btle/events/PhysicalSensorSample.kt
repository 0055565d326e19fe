/*
 * Holds one button and joystick reading, converted to and from JSON by Gson.
 */
package app.btle.events

import com.google.gson.Gson

data class PhysicalSensorSample(
    val mainButtonPressed: Boolean,
    val joystick: List<JoystickState>
) {
    fun toJson(): String = Gson().toJson(this)

    companion object {
        // Gson can leave non-null fields null when the JSON omits them.
        fun fromJson(jsonString: String): PhysicalSensorSample =
            Gson().fromJson(jsonString, PhysicalSensorSample::class.java)
    }

}

/*
 * Wraps a physical sensor sample as a fitness machine event, rebuilding its data map from the
 * sample on each read.
 */
package app.btle.events

import com.solnotor.btle_dart.models.BtleService
import com.solnotor.btle_dart.models.BtleServiceEvent

/**
 * The sample is private, so callers see it only through the data map, with joysticks in list
 * order.
 */
data class PhysicalSensorData(
    private val sampleData: PhysicalSensorSample
) : BtleEvent() {

    override val service: BtleService = BtleService.FITNESS_MACHINE
    override val event: BtleServiceEvent = BtleServiceEvent.FITNESS_MACHINE_PHYSICAL_SENSOR_DATA

    /**
     * Each JoystickState is converted with joystickToMap.
     */
    override val data: Map<String, Any>
        get() = mapOf(
            "mainButton" to sampleData.mainButtonPressed,
            "joystick" to sampleData.joystick.map { it.joystickToMap() }
        )
}

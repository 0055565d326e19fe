package app.btle.events

import com.solnotor.btle_dart.models.BtleService
import com.solnotor.btle_dart.models.BtleServiceEvent

/**
 * Service and event are fixed body properties, so equals and hashCode compare only sampleData.
 */
data class PhysicalSensorData(
    private val sampleData: PhysicalSensorSample
) : BtleEvent() {

    private val service: BtleService = BtleService.FITNESS_MACHINE
    private val eventType: BtleServiceEvent = BtleServiceEvent.FITNESS_MACHINE_PHYSICAL_SENSOR_DATA

    override fun getService(): BtleService {
        return service
    }

    override fun getEvent(): BtleServiceEvent {
        return eventType
    }

    /**
     * Each JoystickState is converted with its own toMap.
     */
    override fun getData(): Map<String, Any> {
        return mapOf(
            "mainButton" to sampleData.mainButtonPressed,
            "joystick" to sampleData.joystick.map { it.toMap() }
        )
    }
}

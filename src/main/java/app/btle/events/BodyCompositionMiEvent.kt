/*
 * Wraps a body composition measurement as a BLE event so it can be reported under the body
 * composition service and measurement event type. The payload is rebuilt as a string-keyed map on
 * each read of data, mirroring the measurement's fields.
 */
package app.btle.events

import com.solnotor.btle_dart.models.BtleService
import com.solnotor.btle_dart.models.BtleServiceEvent
import bodycomposition.model.BodyCompositionMiMeasurement

class BodyCompositionMiEvent(
    private val measurement: BodyCompositionMiMeasurement,
) : BtleEvent() {

    override val service: BtleService = BtleService.BODY_COMPOSITION
    override val event: BtleServiceEvent = BtleServiceEvent.BODY_COMPOSITION_MEASUREMENT
    override val data: Any
        get() {
            // The timestamp's time value is divided by 1000 before being sent, and a null
            // timestamp stays null.
            val data = mutableMapOf<String, Any?>(
                "isMeasuringImpedance" to measurement.isMeasuringImpedance,
                "isMeasuringWeight" to measurement.isMeasuringWeight,
                "isWeightRemoved" to measurement.isWeightRemoved,
                "timestamp" to measurement.timestamp?.time?.div(1000),
                "bodyMassIndex" to measurement.bodyMassIndex,
                "weight" to measurement.weight,
                "impedance" to measurement.impedance,
            )

            // The bodyComposition key is added only when a breakdown exists, so without one it is
            // absent rather than null.
            measurement.bodyComposition?.let {
                data["bodyComposition"] = mapOf(
                    "totalBodyMass" to it.totalBodyMass,
                    "totalBodyWater" to it.totalBodyWater,
                    "leanBodyMass" to it.leanBodyMass,
                    "muscleMass" to it.muscleMass,
                    "fatMass" to it.fatMass,
                    "boneMass" to it.boneMass,
                    "basalMetabolicRate" to it.basalMetabolicRate,
                    "leanBodyMassRate" to it.leanBodyMassRate,
                    "fatMassRate" to it.fatMassRate,
                    "muscleMassRate" to it.muscleMassRate,
                    "boneMassRate" to it.boneMassRate,
                )
            }

            return data
        }
}

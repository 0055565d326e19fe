/*
 * Wraps dumbbell calibration data as a dumbbells-service event whose payload is the counter and
 * the outcome's raw value.
 */
package app.btle.events

import com.solnotor.android.sdk.tgbtlekit.endpoints.dumbbells.DumbbellsCalibrationData
import com.solnotor.btle_dart.models.BtleService
import com.solnotor.btle_dart.models.BtleServiceEvent

data class DumbbellsCalibrationEvent(val calibrationData: DumbbellsCalibrationData) :
    BtleEvent() {
    override val service = BtleService.DUMBBELLS
    override val event = BtleServiceEvent.DUMBBELLS_CALIBRATION_DATA
    /**
     * Built anew on each read, so it mirrors the wrapped object's current fields.
     */
    override val data: Map<String, Any?>
        get() = mapOf(
            "counter" to this.calibrationData.counter,
            "outcome" to this.calibrationData.outcome.rawValue
        )

    override fun toString(): String = "DumbbellsCalibrationData(data=$calibrationData)"
}

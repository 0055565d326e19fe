package app.btle.events

import com.solnotor.android.sdk.tgbtlekit.endpoints.dumbbells.RepetitionData
import com.solnotor.btle_dart.models.BtleService
import com.solnotor.btle_dart.models.BtleServiceEvent

data class DumbbellsRepetitionEvent(val repetitionData: RepetitionData) : BtleEvent() {
    override val service = BtleService.DUMBBELLS
    override val event = BtleServiceEvent.DUMBBELLS_REPETITION_DATA

    override val data: Map<String, Any?>
        get() {
            return buildMap {
                put("exercisingTime", repetitionData.exercisingTime)
                put("activeTime", repetitionData.activeTime)
                // The average times become a three-element list in concentric, excentric, tension
                // order, so readers index it by position.
                put(
                    "averageRecordedTimes", repetitionData.averageRecordedTimes.run {
                        listOf(concentric, excentric, tension)
                    }
                )
                // Each movement becomes its type name and count, keeping the original order.
                put("movements", repetitionData.movement.map { mapOf("type" to it.type.name, "count" to it.count) })
            }
        }

    override fun toString(): String = "DumbbellsRepetitionData(data=$repetitionData)"
}

package app.btle.events

import com.solnotor.btle_dart.models.BtleService
import com.solnotor.btle_dart.models.BtleServiceEvent
import dumbbells.RepetitionData

data class DumbbellsRepetitionEvent(val repetitionData: RepetitionData) : BtleEvent() {
    override val service = BtleService.DUMBBELLS
    override val event = BtleServiceEvent.DUMBBELLS_REPETITION_DATA

    override val data: Map<String, Any?>
        get() {
            return buildMap {
                put("count", repetitionData.count)
                put("speed", repetitionData.speed)
                // rom becomes a three-element list in x, y, z order, so readers index it by
                // position.
                put(
                    "rom", listOf(
                        repetitionData.rom.x,
                        repetitionData.rom.y,
                        repetitionData.rom.z
                    )
                )
                // Each movement is converted with map(), keeping the original order.
                put("movements", repetitionData.movements.map { it.map() })
            }
        }

    override fun toString(): String = "DumbbellsRepetitionData(data=$repetitionData)"
}

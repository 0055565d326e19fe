package app.btle.events

import com.solnotor.btle_dart.models.BtleService
import com.solnotor.btle_dart.models.BtleServiceEvent

/**
 * Fitness Machine Data are an aggregate under a single service and event.
 * Entries with null values are left out of [data].
 */
data class FitnessMachineSampleEvent(val sampleData: Map<String, Any?>) : BtleEvent() {
    override val service = BtleService.FITNESS_MACHINE
    override val event = BtleServiceEvent.FITNESS_MACHINE_DATA

    /**
     * Once nulls are filtered out, the cast to Any cannot fail, which allows the non-null map
     * type; the map is rebuilt on every read.
     */
    override val data: Map<String, Any>
        get() = sampleData.filter { it.value != null }.mapValues { it.value as Any }

    override fun toString(): String = "FitnessMachineSampleData(sampleData=$sampleData)"
}

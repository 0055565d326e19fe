package app.btle.events

import com.solnotor.btle_dart.models.BtleService
import com.solnotor.btle_dart.models.BtleServiceEvent

/**
 * The service is chosen by the caller, but the event is always STATISTIC_DATA.
 */
data class StatisticData(private val service: BtleService, private val data: Map<String, Any>) : BtleEvent() {
    private val eventType: BtleServiceEvent = BtleServiceEvent.STATISTIC_DATA

    /**
     * The map is returned as given.
     */
    override fun getData(): Any = data

    override fun getEvent(): BtleServiceEvent {
        return eventType
    }

    override fun getService(): BtleService {
        return service
    }
}

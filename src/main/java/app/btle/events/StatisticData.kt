/*
 * Carries statistics for any given service, with only the event kind fixed to STATISTIC_DATA.
 */
package app.btle.events

import com.solnotor.btle_dart.models.BtleService
import com.solnotor.btle_dart.models.BtleServiceEvent

data class StatisticData(override val service: BtleService, override val data: Map<String, Any>) : BtleEvent() {
    override val event: BtleServiceEvent = BtleServiceEvent.STATISTIC_DATA
}

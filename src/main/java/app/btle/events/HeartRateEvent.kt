/*
 * Carries one heart-rate reading as a BtleEvent of the heart-rate service, sent as a one-entry map
 * under "heartRate".
 */
package app.btle.events

import com.solnotor.btle_dart.models.BtleService
import com.solnotor.btle_dart.models.BtleServiceEvent

data class HeartRateEvent(val heartRate: Int) : BtleEvent() {
    override val service = BtleService.HEART_RATE
    override val event = BtleServiceEvent.HEART_RATE_MEASUREMENT
    override val data: Map<String, Any?>
        get() = mapOf("heartRate" to heartRate)
}

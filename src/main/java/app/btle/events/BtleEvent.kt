/*
 * Sealed base of device events, each fixing a service, event kind and payload.
 */
package app.btle.events

import com.solnotor.btle_dart.models.BtleService
import com.solnotor.btle_dart.models.BtleServiceEvent

sealed class BtleEvent {
    abstract val service: BtleService
    abstract val event: BtleServiceEvent
    abstract val data: Any?

    fun toMap(): Map<String, Any?> {
        // Service and event go out as raw values, data unchanged.
        return mapOf(
            "service" to this.service.rawValue,
            "event" to this.event.rawValue,
            "data" to this.data
        )
    }
}

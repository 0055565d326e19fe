/*
 * Wraps dumbbell status data as a dumbbells-service status event, exposing status, configuration
 * and weight load in its payload map.
 */
package app.btle.events

import com.solnotor.android.sdk.tgbtlekit.endpoints.dumbbells.DumbbellsStatusData
import com.solnotor.btle_dart.models.BtleService
import com.solnotor.btle_dart.models.BtleServiceEvent

data class DumbbellsStatusEvent(val statusData: DumbbellsStatusData) : BtleEvent() {
    override val service = BtleService.DUMBBELLS
    override val event = BtleServiceEvent.DUMBBELLS_STATUS
    override val data: Map<String, Any?>
        get() {
            return buildMap {
                put("status", statusData.status.rawValue)
                put("configuration", statusData.configuration.rawValue)
                put("weightLoad", statusData.weightLoad)

                // isCalibrated is optional: when null the key is left out rather than mapped to
                // null, so readers must check for it.
                statusData.isCalibrated?.let {
                    put("isCalibrated", it)
                }
            }
        }

    override fun toString(): String = "DumbbellsStatusData(data=$statusData)"
}

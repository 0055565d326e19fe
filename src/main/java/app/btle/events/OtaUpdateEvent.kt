/*
 * Carries over-the-air update progress and two flags as a mutable event whose data map snapshots
 * all three on each read.
 */
package app.btle.events

import com.solnotor.btle_dart.models.BtleService
import com.solnotor.btle_dart.models.BtleServiceEvent

data class OtaUpdateEvent(
    var progress: Double,
    private var isCompleted: Boolean,
    private var hasError: Boolean
) : BtleEvent() {
    override val service = BtleService.OTA_UPDATE
    override val event = BtleServiceEvent.OTA_UPDATE_DATA

    override val data: Map<String, Any?>
        get() = mapOf(
            "progress" to this.progress,
            "isCompleted" to this.isCompleted,
            "hasError" to this.hasError
        )

    /**
     * The flags are private, so these setters are the only outside way to change them; progress is
     * set directly.
     */
    fun setCompleted(completed: Boolean) {
        isCompleted = completed
    }

    fun setHasError(hasError: Boolean) {
        this.hasError = hasError
    }

    override fun toString(): String =
        "OTAUpdateData(progress=$progress, isCompleted=$isCompleted, hasError=$hasError)"

}

package com.solnotor.android.sdk.tgbtlekit.endpoints.dumbbells

import com.google.gson.Gson

/**
 * Aggregated dumbbells runtime state: [status], [configuration], the measured
 * [weightLoad] with its optional [weightLoadConfidence], and whether the
 * dumbbells are calibrated ([isCalibrated], null when not known).
 */
data class DumbbellsStatusData(
    val status: Status,
    val configuration: Configuration,
    val weightLoad: Double,
    val weightLoadConfidence: Int?,
    val isCalibrated: Boolean?,
) {
    /**
     * Runtime status of the dumbbells, with its raw byte value.
     */
    enum class Status(val rawValue: Byte) {
        idle(0x00),
        dynamic(0x01),
        armed(0x02),
        workout(0x03)
    }

    /**
     * Runtime configuration of the dumbbells, with its raw byte value.
     */
    enum class Configuration(val rawValue: Byte) {
        /**
         * Configuration raw values are 0x02, 0x06 and 0x07; idle here is 0x02, unlike Status.idle
         * which is 0x00.
         */
        idle(0x02),
        tracking(0x06),
        calibration(0x07)
    }

    /** Serializes this model to JSON for transport. */
    fun toJson(): String = Gson().toJson(this)

    companion object {
        /** Parses status JSON into [DumbbellsStatusData]. */
        fun fromJson(jsonString: String): DumbbellsStatusData {
            // Gson maps both enums by entry name, not rawValue; weightLoadConfidence and
            // isCalibrated may be null.
            return Gson().fromJson(jsonString, DumbbellsStatusData::class.java)
        }
    }
}

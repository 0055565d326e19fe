package com.solnotor.android.sdk.tgbtlekit.endpoints.dumbbells

import com.google.gson.Gson

/**
 * Dumbbells calibration snapshot.
 *
 * It combines:
 * - [counter]: current calibration progress.
 * - [outcome]: latest calibration result.
 */
data class DumbbellsCalibrationData(
    val counter: Int,
    val outcome: Outcome,
) {
    /**
     * Calibration outcome values with their raw byte values.
     *
     * - [ok]: calibration completed.
     * - [noCalibration]: no calibration present.
     * - [genericError]: generic calibration failure.
     * - [acquisitionError]: acquisition failure.
     * - [connectionError]: connection failure.
     * - [timeoutError]: calibration timed out.
     */
    enum class Outcome(val rawValue: Byte) {
        ok(0),
        /**
         * Only ok counts as success, so noCalibration (-1, the byte 0xFF) also makes hasError
         * true.
         */
        noCalibration(-1),
        genericError(1),
        acquisitionError(2),
        connectionError(3),
        timeoutError(4)
    }

    /** Returns true when the latest calibration outcome reported an error. */
    fun hasError(): Boolean = outcome != Outcome.ok

    /**
     * Returns true when a recalibration is needed, that is when:
     * - [outcome] is an error, or
     * - [counter] has reached 22.
     */
    fun needsRecalibration(): Boolean = hasError() || counter >= 22

    /** Serializes this model to JSON for transport. */
    fun toJson(): String = Gson().toJson(this)

    companion object {
        /** Parses calibration JSON into [DumbbellsCalibrationData]. */
        fun fromJson(jsonString: String): DumbbellsCalibrationData {
            // Gson matches outcome by entry name, not rawValue; fields missing from the JSON are
            // left at their JVM default.
            return Gson().fromJson(jsonString, DumbbellsCalibrationData::class.java)
        }
    }
}

/*
 * Models one reading with state flags, a required weight and an optional nested BodyComposition,
 * and converts it to and from JSON with Gson.
 */
package bodycomposition.model

import com.google.gson.Gson
import java.util.Date

data class BodyCompositionMiMeasurement(
    val isMeasuringImpedance: Boolean,
    val isMeasuringWeight: Boolean,
    val isWeightRemoved: Boolean,
    val timestamp: Date?,
    val bodyMassIndex: Double?,
    val weight: Double,
    val impedance: Double?,
    val bodyComposition: BodyComposition?
) {

    fun toJson(): String {
        return Gson().toJson(this)
    }

    companion object {
        /**
         * Gson bypasses the Kotlin constructor, so missing keys leave weight at 0.0 and the flags
         * false instead of failing.
         */
        fun fromJson(jsonString: String): BodyCompositionMiMeasurement {
            return Gson().fromJson(jsonString, BodyCompositionMiMeasurement::class.java)
        }
    }
}

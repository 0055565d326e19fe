/*
 * Holds one stair climber sample as nullable fields, null meaning not reported, and round-trips it
 * through JSON with Gson.
 */
package app.fitness.bluetooth

import com.google.gson.Gson

data class StepClimberData constructor(
    var time: Int? = null,
    var floors: Int? = null,
    var steps: Int? = null,
    var stepRate: Int? = null,
    var averageStepRate: Int? = null,
    var elevationGain: Int? = null,
    var expendedEnergy: Int? = null,
    var energyPerHour: Int? = null,
    var energyPerMinute: Int? = null,
    var heartRate: Int? = null,
    var metabolicEquivalent: Double? = null,
    var remainingTime: Int? = null
) {
    fun toJson(): String {
        return Gson().toJson(this)
    }

    /**
     * Builds an instance from JSON made by toJson; fields absent from the JSON stay null.
     */
    companion object factory {
        fun parse(jsonString: String): StepClimberData = Gson().fromJson(jsonString, StepClimberData::class.java)
    }
}

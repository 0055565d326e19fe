/*
 * Holds one rower sample as nullable fields, null meaning not reported, and round-trips it through
 * JSON with Gson.
 */
package app.fitness.bluetooth

import com.google.gson.Gson

data class RowerData constructor(
    var time: Int? = null,
    var strokeRate: Double? = null,
    var strokes: Int? = null,
    var averageStrokeRate: Double? = null,
    var pace: Int? = null,
    var averagePace: Int? = null,
    var distance: Int? = null,
    var power: Int? = null,
    var averagePower: Int? = null,
    var resistanceLevel: Int? = null,
    var expendedEnergy: Int? = null,
    var energyPerHour: Int? = null,
    var energyPerMinute: Int? = null,
    var heartRate: Int? = null,
    var metabolicEquivalent: Double? = null,
    var remainingTime: Int? = null) {

    /**
     * Derived from pace as 500.0 / pace, e.g. pace 120 gives about 4.17; a zero or negative pace
     * gives 0.0 and a null pace gives null.
     */
    val speed: Double?
        get() {
            return pace?.let { if (it > 0) 500.0 / it else 0.0 }
        }

    fun toJson(): String {
        return Gson().toJson(this)
    }

    companion object factory {
        fun parse(jsonString: String): RowerData = Gson().fromJson(jsonString, RowerData::class.java)
    }
}

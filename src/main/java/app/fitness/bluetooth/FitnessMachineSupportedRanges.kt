/*
 * Describes the setting ranges a fitness machine reports, with one optional Range each for
 * inclination, resistance, heart rate, speed and power. It supports value equality and JSON
 * conversion through Gson. The supported ranges parser fills the fields one setter at a time as
 * characteristics arrive, and it broadcasts the JSON after each update.
 */
package app.fitness.bluetooth

import com.google.gson.Gson

public class FitnessMachineSupportedRanges(
        private var inclinationRange: Range? = null,
        private var resistanceRange: Range? = null,
        private var heartRateRange: Range? = null,
        private var speedRange: Range? = null,
        private var powerRange: Range? = null,
    ) {
    public fun setHeartRateRange(range: Range?) { heartRateRange = range }
    public fun setInclinationRange(range: Range?) { inclinationRange = range }
    public fun setPowerRange(range: Range?) { powerRange = range }
    public fun setResistanceRange(range: Range?) { resistanceRange = range }
    public fun setSpeedRange(range: Range?) { speedRange = range }

    /**
     * Two objects are equal when all five ranges match by Range.equals, and two nulls count as a
     * match. hashCode folds the same five fields in the same order, so equal objects hash alike.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FitnessMachineSupportedRanges) return false

        if (inclinationRange != other.inclinationRange) return false
        if (resistanceRange != other.resistanceRange) return false
        if (heartRateRange != other.heartRateRange) return false
        if (speedRange != other.speedRange) return false
        if (powerRange != other.powerRange) return false

        return true
    }

    override fun hashCode(): Int {
        var result = inclinationRange?.hashCode() ?: 0
        result = 31 * result + (resistanceRange?.hashCode() ?: 0)
        result = 31 * result + (heartRateRange?.hashCode() ?: 0)
        result = 31 * result + (speedRange?.hashCode() ?: 0)
        result = 31 * result + (powerRange?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "FitnessMachineSupportedRanges(supportedInclinationRange=$inclinationRange, supportedResistanceRange=$resistanceRange, supportedHeartRateRange=$heartRateRange, supportedSpeedRange=$speedRange, supportedPowerRange=$powerRange)"
    }

    public fun toJson(): String {
        val gson = Gson()
        return gson.toJson(this)
    }

    public companion object {
        public fun fromJson(jsonString: String): FitnessMachineSupportedRanges {
            val gson = Gson()
            return gson.fromJson(jsonString, FitnessMachineSupportedRanges::class.java)
        }
    }
    /**
     * Holds a minimum, maximum and step already scaled to the parser's unit. For example, a speed
     * read as raw 2000 and divided by 100 is stored as 20.0.
     */
    public class Range(public val min: Double, public val max: Double, public val increment: Double) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Range) return false

            // Using compareTo rather than == keeps equality in step with Double.hashCode: NaN
            // matches NaN, while 0.0 and -0.0 differ.
            if (min.compareTo(other.min) != 0) return false
            if (max.compareTo(other.max) != 0) return false
            if (increment.compareTo(other.increment) != 0) return false

            return true
        }

        override fun hashCode(): Int {
            var result = min.hashCode()
            result = 31 * result + max.hashCode()
            result = 31 * result + increment.hashCode()
            return result
        }

        override fun toString(): String {
            return "Range(min=$min, max=$max, increment=$increment)"
        }
    }
}

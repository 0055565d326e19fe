/*
 * Holds one cross trainer reading as nullable fields plus a movement direction, and converts it to
 * and from JSON with Gson. Every measurement defaults to null and the direction defaults to
 * forward. Because this is a plain class rather than a data class, equals, hashCode and toString
 * are written out by hand. Each of them walks all twenty-one properties in declaration order, so a
 * new property has to be added to all three.
 */
package com.solnotor.android.sdk.tgbtlekit.endpoints.fitnessMachine.parsers

import com.google.gson.Gson

/**
 * Data class for Cross Trainer Data parsed from the characteristic value.
 */
class CrossTrainerData(
    var time: Int? = null,  // The time of the cross trainer data.
    var speed: Double? = null,
    var averageSpeed: Double? = null,
    var distance: Int? = null,
    var stepRate: Int? = null,
    var averageStepRate: Int? = null,
    var strides: Int? = null,
    var inclination: Double? = null,
    var rampAngle: Double? = null,
    var positiveElevationGain: Int? = null,
    var negativeElevationGain: Int? = null,
    var resistanceLevel: Int? = null,
    var expendedEnergy: Int? = null,
    var energyPerHour: Int? = null,
    var energyPerMinute: Int? = null,
    var heartRate: Int? = null,
    var metabolicEquivalent: Double? = null,
    var remainingTime: Int? = null,
    var power: Int? = null,
    var averagePower: Int? = null,
    var movementDirection: Direction = Direction.forward
) {
    /**
     * Enum for the movement direction.
     */
    enum class Direction {
        /**
         * Gson writes these constants by name, as the strings forward and backward, so renaming a
         * constant changes the JSON and breaks parsing of stored text.
         */
        forward, backward
    }

    /**
     * Uses Gson's default settings, which leave null properties out of the output, so only
     * measured values appear in the string.
     */
    fun toJson(): String {
        return Gson().toJson(this)
    }

    companion object {
        /**
         * All constructor parameters have defaults, so Kotlin generates a no-argument constructor
         * that Gson can use. Keys missing from the JSON therefore keep their defaults, which is
         * null for measurements and forward for the direction.
         */
        fun fromJson(jsonString: String): CrossTrainerData {
            return Gson().fromJson(jsonString, CrossTrainerData::class.java)
        }
    }

    /**
     * Two instances are equal only when every property matches, with two nulls counting as a
     * match. This keeps instances built by fromJson comparable with those built directly.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CrossTrainerData) return false

        if (time != other.time) return false
        if (speed != other.speed) return false
        if (averageSpeed != other.averageSpeed) return false
        if (distance != other.distance) return false
        if (stepRate != other.stepRate) return false
        if (averageStepRate != other.averageStepRate) return false
        if (strides != other.strides) return false
        if (inclination != other.inclination) return false
        if (rampAngle != other.rampAngle) return false
        if (positiveElevationGain != other.positiveElevationGain) return false
        if (negativeElevationGain != other.negativeElevationGain) return false
        if (resistanceLevel != other.resistanceLevel) return false
        if (expendedEnergy != other.expendedEnergy) return false
        if (energyPerHour != other.energyPerHour) return false
        if (energyPerMinute != other.energyPerMinute) return false
        if (heartRate != other.heartRate) return false
        if (metabolicEquivalent != other.metabolicEquivalent) return false
        if (remainingTime != other.remainingTime) return false
        if (power != other.power) return false
        if (averagePower != other.averagePower) return false
        return movementDirection == other.movementDirection
    }

    /**
     * Folds the properties in the same order as equals, multiplying by 31 at each step and
     * treating null as 0. For example, time = 2 and speed = null give 31 * 2 + 0 = 62 after the
     * second step. Equal objects always produce equal hashes.
     */
    override fun hashCode(): Int {
        var result = time?.hashCode() ?: 0
        result = 31 * result + (speed?.hashCode() ?: 0)
        result = 31 * result + (averageSpeed?.hashCode() ?: 0)
        result = 31 * result + (distance?.hashCode() ?: 0)
        result = 31 * result + (stepRate?.hashCode() ?: 0)
        result = 31 * result + (averageStepRate?.hashCode() ?: 0)
        result = 31 * result + (strides?.hashCode() ?: 0)
        result = 31 * result + (inclination?.hashCode() ?: 0)
        result = 31 * result + (rampAngle?.hashCode() ?: 0)
        result = 31 * result + (positiveElevationGain?.hashCode() ?: 0)
        result = 31 * result + (negativeElevationGain?.hashCode() ?: 0)
        result = 31 * result + (resistanceLevel?.hashCode() ?: 0)
        result = 31 * result + (expendedEnergy?.hashCode() ?: 0)
        result = 31 * result + (energyPerHour?.hashCode() ?: 0)
        result = 31 * result + (energyPerMinute?.hashCode() ?: 0)
        result = 31 * result + (heartRate?.hashCode() ?: 0)
        result = 31 * result + (metabolicEquivalent?.hashCode() ?: 0)
        result = 31 * result + (remainingTime?.hashCode() ?: 0)
        result = 31 * result + (power?.hashCode() ?: 0)
        result = 31 * result + (averagePower?.hashCode() ?: 0)
        result = 31 * result + movementDirection.hashCode()
        return result
    }

    override fun toString(): String {
        // Prints every property, nulls included, in declaration order.
        return "CrossTrainerData(time=$time, speed=$speed, averageSpeed=$averageSpeed, distance=$distance, stepRate=$stepRate, averageStepRate=$averageStepRate, strides=$strides, inclination=$inclination, rampAngle=$rampAngle, positiveElevationGain=$positiveElevationGain, negativeElevationGain=$negativeElevationGain, resistanceLevel=$resistanceLevel, expendedEnergy=$expendedEnergy, energyPerHour=$energyPerHour, energyPerMinute=$energyPerMinute, heartRate=$heartRate, metabolicEquivalent=$metabolicEquivalent, remainingTime=$remainingTime, power=$power, averagePower=$averagePower, movementDirection=$movementDirection)"
    }
}

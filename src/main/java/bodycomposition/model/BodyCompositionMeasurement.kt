/*
 * Carries one measurement in which every value but the success flag may be absent, and offers Gson
 * serialization plus a Builder. The Builder collects values through chained setters and copies
 * them into an immutable instance when build is called. Any setter left uncalled leaves its field
 * null, or false for isSuccessful.
 */
package bodycomposition.model

import com.google.gson.Gson
import java.util.Date

data class BodyCompositionMeasurement(
    val isSuccessful: Boolean,
    val userId: Int?,
    val timestamp: Date?,
    val bodyFatPercentage: Double?,
    val musclePercentage: Double?,
    val basalMetabolism: Double?,
    val muscleMass: Double?,
    val fatFreeMass: Double?,
    val softLeanMass: Double?,
    val bodyWaterMass: Double?,
    val impedance: Double?,
    val weight: Double?,
    val height: Double?
) {

    /**
     * With default settings Gson omits null fields, so absent values do not appear in the output
     * at all.
     */
    fun toJson(): String {
        return Gson().toJson(this)
    }

    /**
     * The empty companion lets extension functions be declared on
     * BodyCompositionMeasurement.Companion.
     */
    companion object


    /**
     * The builder is mutable and not synchronized, and since build does not reset its fields, one
     * builder can produce several instances that share earlier values.
     */
    class Builder {
        /**
         * This defaults to false, so a build without setSuccessful yields isSuccessful false.
         */
        private var isSuccessful: Boolean = false
        private var userId: Int? = null
        private var timestamp: Date? = null
        private var bodyFatPercentage: Double? = null
        private var musclePercentage: Double? = null
        private var basalMetabolism: Double? = null
        private var muscleMass: Double? = null
        private var fatFreeMass: Double? = null
        private var softLeanMass: Double? = null
        private var bodyWaterMass: Double? = null
        private var impedance: Double? = null
        private var weight: Double? = null
        private var height: Double? = null

        /**
         * apply returns this builder, so calls chain, as in
         * Builder().setWeight(70.0).setHeight(175.0).build().
         */
        fun setSuccessful(successful: Boolean) = apply {
            this.isSuccessful = successful
        }

        /**
         * The setters take non-null values, so once a field is set it cannot be put back to null
         * through the builder.
         */
        fun setUserId(userId: Int) = apply {
            this.userId = userId
        }

        fun setTimestamp(timestamp: Date) = apply {
            this.timestamp = timestamp
        }

        fun setBodyFatPercentage(bodyFatPercentage: Double) = apply {
            this.bodyFatPercentage = bodyFatPercentage
        }

        fun setMusclePercentage(musclePercentage: Double) = apply {
            this.musclePercentage = musclePercentage
        }

        fun setBasalMetabolism(basalMetabolism: Double) = apply {
            this.basalMetabolism = basalMetabolism
        }

        fun setMuscleMass(muscleMass: Double) = apply {
            this.muscleMass = muscleMass
        }

        fun setFatFreeMass(fatFreeMass: Double) = apply {
            this.fatFreeMass = fatFreeMass
        }

        fun setSoftLeanMass(softLeanMass: Double) = apply {
            this.softLeanMass = softLeanMass
        }

        fun setBodyWaterMass(bodyWaterMass: Double) = apply {
            this.bodyWaterMass = bodyWaterMass
        }

        fun setImpedance(impedance: Double) = apply {
            this.impedance = impedance
        }

        fun setWeight(weight: Double) = apply {
            this.weight = weight
        }

        fun setHeight(height: Double) = apply {
            this.height = height
        }

        /**
         * Arguments are passed by name, so the order of the constructor's parameters does not
         * matter here.
         */
        fun build() = BodyCompositionMeasurement(
            isSuccessful = isSuccessful,
            userId = userId,
            timestamp = timestamp,
            bodyFatPercentage = bodyFatPercentage,
            musclePercentage = musclePercentage,
            basalMetabolism = basalMetabolism,
            muscleMass = muscleMass,
            fatFreeMass = fatFreeMass,
            softLeanMass = softLeanMass,
            bodyWaterMass = bodyWaterMass,
            impedance = impedance,
            weight = weight,
            height = height
        )
    }

}

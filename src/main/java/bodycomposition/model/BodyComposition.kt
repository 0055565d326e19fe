/*
 * Holds one body composition result as masses, and each rate defaults to its mass divided by
 * totalBodyMass, so fat 20 over a total of 80 gives 0.25, while a zero total yields NaN or
 * Infinity.
 */
package bodycomposition.model

data class BodyComposition(
    val totalBodyMass: Double,
    val totalBodyWater: Double,
    val leanBodyMass: Double,
    val muscleMass: Double,
    val fatMass: Double,
    val boneMass: Double,
    val basalMetabolicRate: Double,
    val leanBodyMassRate: Double = leanBodyMass / totalBodyMass,
    val fatMassRate: Double = fatMass / totalBodyMass,
    val muscleMassRate: Double = muscleMass / totalBodyMass,
    val boneMassRate: Double = boneMass / totalBodyMass,
)

/*
 * Lists training states, each with a signed byte raw value, and serializes them by constant name
 * instead of rawValue.
 */
package com.solnotor.android.sdk.tgbtlekit.endpoints.fitnessMachine.parsers

enum class FitnessMachineTrainingStatus(val rawValue: Byte) {
    other(0),
    idle(1),
    warmingUp(2),
    lowIntensityInterval(3),
    highIntensityInterval(4),
    recoveryInterval(5),
    isometric(6),
    heartRateControl(7),
    fitnessTest(8),
    speedBelowControlRegion(9),
    speedOverControlRegion(10),
    cooldown(11),
    wattControl(12),
    manualMode(13),
    preWorkout(14),
    postWorkout(15),
    unknown(-1);

    fun toJson(): String
    {
        return this.name
    }

    companion object
    {
        // valueOf needs an exact, case-sensitive constant name and throws IllegalArgumentException
        // otherwise, without falling back to unknown.
        fun fromJson(jsonString: String): FitnessMachineTrainingStatus
        {
            return valueOf(jsonString)
        }
    }
}

package com.solnotor.android.sdk.tgbtlekit.endpoints.fitnessMachine.parsers

import com.google.gson.Gson
import java.util.EnumSet

/**
 * Data class for the Fitness Machine Feature.
 *
 * @param machineFeatures: The machine features supported by the fitness machine.
 * @param targetSettings: The target settings supported by the fitness machine.
 */
data class FitnessMachineFeature(
    val machineFeatures: EnumSet<MachineFeature>,
    val targetSettings: EnumSet<TargetSettingFeature>
) {
    /**
     * Enum for the machine features supported by the fitness machine.
     */
    enum class MachineFeature {
        /**
         * These entries have no raw value, so each one is identified only by its name and its
         * ordinal.
         */
        AverageSpeed,
        Cadence,
        TotalDistance,
        Inclination,
        Elevation,
        Pace,
        StepCount,
        ResistanceLevel,
        StrideCount,
        ExpendedEnergy,
        HeartRate,
        MetabolicEquivalent,
        ElapsedTime,
        RemainingTime,
        PowerMeasurement,
        ForceOnBeltAndPower,
        UserDataRetention
    }

    /**
     * Enum for the target settings supported by the fitness machine.
     *
     * @param rawValue: The raw integer value for the target setting.
     */
    enum class TargetSettingFeature(val rawValue: Int) {
        /**
         * Each rawValue is a distinct single bit, from bit 0 up to bit 16, so the values can be
         * ORed into one mask. For example, 0x05 means Speed plus Resistance.
         */
        Speed(0x01),
        Inclination(0x02),
        Resistance(0x04),
        Power(0x08),
        HeartRate(0x10),
        ExpendedEnergy(0x20),
        StepNumber(0x40),
        StrideNumber(0x80),
        Distance(0x100),
        TrainingTime(0x200),
        TwoHeartRateZones(0x400),
        ThreeHeartRateZones(0x800),
        FiveHeartRateZones(0x1000),
        BikeSimulationParameters(0x2000),
        WheelCircumference(0x4000),
        SpinDownControl(0x8000),
        Cadence(0x10000)
    }

    fun toJson(): String {
        return Gson().toJson(this)
    }

    companion object {
        /**
         * There is no no-arg constructor, so Gson builds the object without running the
         * constructor. A set missing from the JSON stays null even though it is declared non-null.
         */
        fun fromJson(jsonString: String): FitnessMachineFeature {
            return Gson().fromJson(jsonString, FitnessMachineFeature::class.java)
        }
    }
}

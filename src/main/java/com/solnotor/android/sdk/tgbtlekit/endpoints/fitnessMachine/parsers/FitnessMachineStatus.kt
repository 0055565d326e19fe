/*
 * Models fitness machine status events as a sealed hierarchy and round-trips them through Gson
 * JSON. Parameterless events are singleton objects, and events that carry one value are data
 * classes. toEnvelopeJson serializes a status and nests that string in a Mapper next to the
 * status's typeName. fromJson reads the Mapper back and uses the name alone to choose the concrete
 * class. It then decodes the inner string as that class, or returns the singleton directly.
 */
package com.solnotor.android.sdk.tgbtlekit.endpoints.fitnessMachine.parsers

import com.google.gson.Gson

sealed class FitnessMachineStatus
{
    // Each subclass sets this to its own Java simple name, such as "TargetPowerChanged", and
    // fromJson matches on exactly that string. Renaming a subclass therefore changes what is
    // written, and envelopes stored under the old name decode to null.
    abstract val typeName: String

    object Reset : FitnessMachineStatus()
    {
        override val typeName = Reset::class.java.simpleName
    }

    object StoppedOrPaused : FitnessMachineStatus()
    {
        override val typeName = StoppedOrPaused::class.java.simpleName
    }

    object StoppedBySafetyKey : FitnessMachineStatus()
    {
        override val typeName = StoppedBySafetyKey::class.java.simpleName
    }

    object StartedOrResumed : FitnessMachineStatus()
    {
        override val typeName = StartedOrResumed::class.java.simpleName
    }

    object TargetSettingReset : FitnessMachineStatus()
    {
        override val typeName = TargetSettingReset::class.java.simpleName
    }

    object Stopped : FitnessMachineStatus()
    {
        override val typeName = Stopped::class.java.simpleName
    }

    // Gson writes these constants by name inside SpinDown's JSON, so renaming a constant stops
    // stored envelopes that use the old name from mapping back to it.
    enum class SpinDownStatus
    {
        Requested,
        Success,
        Error,
        Stop,
        Unknown
    }
    // SpinDown is the only status here whose payload is an enum rather than a number.
    data class SpinDown(val status: SpinDownStatus): FitnessMachineStatus()
    {
        override val typeName: String = SpinDown::class.java.simpleName
    }

    object Paused : FitnessMachineStatus()
    {
        override val typeName = Paused::class.java.simpleName
    }

    object Finished : FitnessMachineStatus()
    {
        override val typeName = Finished::class.java.simpleName
    }

    // The Double-carrying statuses (circumference, speed, incline, resistance level, cadence) can
    // hold fractional values, while the Int ones below hold whole values only.
    data class WheelCircumferenceChanged(val wheelCircumference: Double): FitnessMachineStatus()
    {
        override val typeName: String = WheelCircumferenceChanged::class.java.simpleName
    }

    data class TargetSpeedChanged(val targetSpeed: Double): FitnessMachineStatus()
    {
        override val typeName: String = TargetSpeedChanged::class.java.simpleName
    }

    data class TargetInclineChanged(val targetIncline: Double): FitnessMachineStatus()
    {
        override val typeName: String = TargetInclineChanged::class.java.simpleName
    }

    data class TargetResistanceLevelChanged(val targetLevel: Double): FitnessMachineStatus()
    {
        override val typeName: String = TargetResistanceLevelChanged::class.java.simpleName
    }

    data class TargetPowerChanged(val targetPower: Int): FitnessMachineStatus()
    {
        override val typeName: String = TargetPowerChanged::class.java.simpleName
    }

    data class TargetHeartRateChanged(val targetHeartRate: Int): FitnessMachineStatus()
    {
        override val typeName: String = TargetHeartRateChanged::class.java.simpleName
    }

    data class TargetExpendedEnergyChanged(val targetExpendedEnergy: Int): FitnessMachineStatus()
    {
        override val typeName: String = TargetExpendedEnergyChanged::class.java.simpleName
    }

    data class TargetNumberOfStepsChanged(val targetSteps: Int): FitnessMachineStatus()
    {
        override val typeName: String = TargetNumberOfStepsChanged::class.java.simpleName
    }

    data class TargetNumberOfStridesChanged(val targetStrides: Int): FitnessMachineStatus()
    {
        override val typeName: String = TargetNumberOfStridesChanged::class.java.simpleName
    }

    data class TargetDistanceChanged(val targetDistance: Int): FitnessMachineStatus()
    {
        override val typeName: String = TargetDistanceChanged::class.java.simpleName
    }

    data class TargetDurationChanged(val targetDuration: Int): FitnessMachineStatus()
    {
        override val typeName: String = TargetDurationChanged::class.java.simpleName
    }

    data class TargetCadenceChanged(val targetCadence: Double): FitnessMachineStatus()
    {
        override val typeName: String = TargetCadenceChanged::class.java.simpleName
    }


    // statusJsonString is itself a complete JSON document kept as a string, so the outer JSON
    // contains it escaped. For example, TargetPowerChanged(150) gives name "TargetPowerChanged"
    // with the escaped inner object for targetPower 150.
    data class Mapper(val name: String, val statusJsonString: String)

    // Wraps the serialized status together with its type name so it can be restored by fromJson.
    fun toEnvelopeJson(): String
    {
        // The inner toJson runs first and uses the runtime class of this, so the concrete
        // subclass's fields are written. Singletons get a body too, but fromJson never reads it
        // for them.
        return Gson().toJson(Mapper(name = this.typeName,
            statusJsonString = Gson().toJson(this))
        )
    }

    companion object
    {
        // Expects a string produced by toEnvelopeJson. An unrecognised name yields null, while
        // malformed JSON makes Gson throw instead of returning null.
        fun fromJson(jsonString: String): FitnessMachineStatus?
        {
            // Only name and statusJsonString are decoded here, and the body stays an undecoded
            // string until a branch picks its class.
            val envelope = Gson().fromJson(jsonString, Mapper::class.java)

            // Every subclass needs a branch here keyed by its simpleName. A subclass added without
            // one still serializes but decodes to null. The branches have distinct names, so their
            // order does not matter. Object statuses decode to the object itself, so equality with
            // it holds.
            when (envelope.name)
            {
                // Singleton branches return the shared instance without parsing statusJsonString,
                // so its content does not matter for them.
                TargetSettingReset::class.java.simpleName -> return TargetSettingReset
                Finished::class.java.simpleName -> return Finished
                StoppedBySafetyKey::class.java.simpleName -> return StoppedBySafetyKey
                Paused::class.java.simpleName -> return Paused
                StoppedOrPaused::class.java.simpleName -> return StoppedOrPaused
                StartedOrResumed::class.java.simpleName -> return StartedOrResumed
                Stopped::class.java.simpleName -> return Stopped
                // Payload branches decode the inner string as the class named in the envelope. For
                // example, name "TargetSpeedChanged" with inner {"targetSpeed":12.5} gives
                // TargetSpeedChanged(12.5).
                TargetSpeedChanged::class.java.simpleName -> return Gson().fromJson(envelope.statusJsonString, TargetSpeedChanged::class.java)
                TargetInclineChanged::class.java.simpleName -> return Gson().fromJson(envelope.statusJsonString, TargetInclineChanged::class.java)
                TargetResistanceLevelChanged::class.java.simpleName -> return Gson().fromJson(envelope.statusJsonString, TargetResistanceLevelChanged::class.java)
                TargetPowerChanged::class.java.simpleName -> return Gson().fromJson(envelope.statusJsonString, TargetPowerChanged::class.java)
                TargetHeartRateChanged::class.java.simpleName -> return Gson().fromJson(envelope.statusJsonString, TargetHeartRateChanged::class.java)
                TargetExpendedEnergyChanged::class.java.simpleName -> return Gson().fromJson(envelope.statusJsonString, TargetExpendedEnergyChanged::class.java)
                TargetNumberOfStepsChanged::class.java.simpleName -> return Gson().fromJson(envelope.statusJsonString, TargetNumberOfStepsChanged::class.java)
                TargetNumberOfStridesChanged::class.java.simpleName -> return Gson().fromJson(envelope.statusJsonString, TargetNumberOfStridesChanged::class.java)
                TargetDistanceChanged::class.java.simpleName -> return Gson().fromJson(envelope.statusJsonString, TargetDistanceChanged::class.java)
                TargetDurationChanged::class.java.simpleName -> return Gson().fromJson(envelope.statusJsonString, TargetDurationChanged::class.java)
                TargetCadenceChanged::class.java.simpleName -> return Gson().fromJson(envelope.statusJsonString, TargetCadenceChanged::class.java)
                WheelCircumferenceChanged::class.java.simpleName -> return Gson().fromJson(envelope.statusJsonString, WheelCircumferenceChanged::class.java)
                // The nested enum is decoded from its constant name, so an inner status of
                // "Success" becomes SpinDownStatus.Success.
                SpinDown::class.java.simpleName -> return Gson().fromJson(envelope.statusJsonString, SpinDown::class.java)
                Reset::class.java.simpleName -> return Reset
                else -> return null
            }
        }
    }
}

/*
 * Translates between the Bluetooth fitness library's types and the plain values exchanged with the
 * Dart side. Incoming control requests, strings and JSON objects are parsed into commands and
 * models, with null returned where input is incomplete or unknown. Machine readings, statuses,
 * UART messages, joystick state, battery level and device information are flattened into maps or
 * enums for the other side. Each function is a standalone extension that keeps no state, so none
 * depends on another having run first.
 */
package app.btle.events

import app.fitness.bluetooth.FitnessMachineControlCommand
import app.fitness.bluetooth.FitnessMachineIndoorBikeData
import app.fitness.bluetooth.RowerData
import app.fitness.bluetooth.StepClimberData
import app.fitness.bluetooth.TreadmillData
import ble.endpoints.BatteryLevelMeasurement
import ble.endpoints.DeviceInformation
import bodycomposition.model.UserData
import com.solnotor.android.sdk.tgbtlekit.endpoints.bodycomposition.models.BiologicalSex
import com.solnotor.android.sdk.tgbtlekit.endpoints.fitnessMachine.FitnessMachineType
import com.solnotor.android.sdk.tgbtlekit.endpoints.fitnessMachine.parsers.CrossTrainerData
import com.solnotor.android.sdk.tgbtlekit.endpoints.fitnessMachine.parsers.FitnessMachineControlPoint
import com.solnotor.android.sdk.tgbtlekit.endpoints.fitnessMachine.parsers.FitnessMachineStatus
import com.solnotor.android.sdk.tgbtlekit.endpoints.uart.UartMessage
import com.solnotor.btle_dart.models.JoystickPosition
import com.solnotor.btle_dart.models.JoystickType
import org.json.JSONObject
import com.solnotor.btle_dart.FitnessMachineCommand
import com.solnotor.btle_dart.FitnessMachineControlRequest
import com.solnotor.btle_dart.FitnessMachineControlResponse
import com.solnotor.btle_dart.FitnessMachineStatusMessage
import com.solnotor.btle_dart.FitnessMachineStatusType

/**
 * The strings match those accepted by parseFitnessMachineType, so a type written here reads back
 * as the same value. undefined has no wire name and yields null.
 */
internal fun FitnessMachineType.toWireName(): String? = when (this) {
    FitnessMachineType.treadmill -> "treadmill"
    FitnessMachineType.crossTrainer -> "crossTrainer"
    FitnessMachineType.stepClimber -> "stepClimber"
    FitnessMachineType.stairClimber -> "stairClimber"
    FitnessMachineType.rower -> "rower"
    FitnessMachineType.indoorBike -> "indoorBike"
    // The when must cover every enum value, so a new machine type needs a branch here.
    FitnessMachineType.undefined -> null
}

/**
 * Returns null when a SET_TARGET_* request has no value or a CUSTOM request has no payload, so an
 * incomplete request never becomes a command.
 */
internal fun FitnessMachineControlRequest.toControlCommand(): FitnessMachineControlCommand? = when (command) {
    // Every branch picks a command object from the request's command, and the non-target commands
    // ignore value and customPayload.
    FitnessMachineCommand.REQUEST_CONTROL -> FitnessMachineControlCommand.RequestControl
    FitnessMachineCommand.RESET -> FitnessMachineControlCommand.Reset
    // START maps to StartOrResume, which toBytes sends as 0x07 for both starting and resuming.
    FitnessMachineCommand.START -> FitnessMachineControlCommand.StartOrResume
    // STOP and PAUSE become separate commands, which toBytes sends under the shared opcode 0x08
    // with a second byte of 1 or 2.
    FitnessMachineCommand.STOP -> FitnessMachineControlCommand.StopCommand
    FitnessMachineCommand.PAUSE -> FitnessMachineControlCommand.PauseCommand
    // COOLDOWN becomes ReservedOpcode, which toBytes sends as the single byte 0x30.
    FitnessMachineCommand.COOLDOWN -> FitnessMachineControlCommand.ReservedOpcode
    // Speed keeps its fraction here, and toBytes scales it to hundredths later, so no rounding
    // happens at this step.
    FitnessMachineCommand.SET_TARGET_SPEED -> value?.let { FitnessMachineControlCommand.SetTargetSpeed(it.toDouble()) }
    // Inclination may be negative: toBytes writes it in tenths as a signed 16-bit value, so -1.5
    // becomes -15.
    FitnessMachineCommand.SET_TARGET_INCLINATION -> value?.let { FitnessMachineControlCommand.SetTargetInclination(it.toDouble()) }
    // Resistance is later sent as one byte of tenths, so 12.5 goes out as 125.
    FitnessMachineCommand.SET_TARGET_RESISTANCE -> value?.let { FitnessMachineControlCommand.SetTargetResistance(it.toDouble()) }
    // Integer targets truncate toward zero through toInt, so 150.9 gives 150 and -2.7 gives -2.
    // NaN gives 0, and values beyond the Int range clamp to its limits.
    FitnessMachineCommand.SET_TARGET_POWER -> value?.let { FitnessMachineControlCommand.SetTargetPower(it.toDouble().toInt()) }
    // Heart rate is later written as one byte, so only its low eight bits reach the machine: 300
    // is sent as 44.
    FitnessMachineCommand.SET_TARGET_HEART_RATE -> value?.let { FitnessMachineControlCommand.SetTargetHeartRate(it.toDouble().toInt()) }
    FitnessMachineCommand.SET_TARGET_EXPENDED_ENERGY -> value?.let { FitnessMachineControlCommand.SetTargetExpendedEnergy(it.toDouble().toInt()) }
    // Steps, strides, energy and duration are written by toBytes as unsigned two-byte values, so
    // -1 would go out as 0xFFFF.
    FitnessMachineCommand.SET_TARGET_STEP_NUMBER -> value?.let { FitnessMachineControlCommand.SetTargetStepNumber(it.toDouble().toInt()) }
    FitnessMachineCommand.SET_TARGET_STRIDE_NUMBER -> value?.let { FitnessMachineControlCommand.SetTargetStrideNumber(it.toDouble().toInt()) }
    // Distance is the only target that toBytes writes in three bytes.
    FitnessMachineCommand.SET_TARGET_DISTANCE -> value?.let { FitnessMachineControlCommand.SetTargetDistance(it.toDouble().toInt()) }
    FitnessMachineCommand.SET_TARGET_DURATION -> value?.let { FitnessMachineControlCommand.SetTargetDuration(it.toDouble().toInt()) }
    // Cadence stays a double because toBytes stores it in half units.
    FitnessMachineCommand.SET_TARGET_CADENCE -> value?.let { FitnessMachineControlCommand.SetTargetCadence(it.toDouble()) }
    // The payload array is stored by reference, so later changes to it show up in the command.
    FitnessMachineCommand.CUSTOM -> customPayload?.let { FitnessMachineControlCommand.Custom(it) }
}

/**
 * WheelCircumferenceChanged and SpinDown have no counterpart and give null, so callers must be
 * ready to drop those statuses.
 */
internal fun FitnessMachineStatusMessage.Companion.toStatusMessage(status: FitnessMachineStatus): FitnessMachineStatusMessage? {
    return when (status) {
        is FitnessMachineStatus.TargetSettingReset -> FitnessMachineStatusMessage(FitnessMachineStatusType.RESET)
        is FitnessMachineStatus.Finished -> FitnessMachineStatusMessage(FitnessMachineStatusType.STOPPED)
        is FitnessMachineStatus.StoppedBySafetyKey -> FitnessMachineStatusMessage(FitnessMachineStatusType.PAUSED)
        is FitnessMachineStatus.Paused -> FitnessMachineStatusMessage(FitnessMachineStatusType.STARTED)
        is FitnessMachineStatus.StoppedOrPaused -> FitnessMachineStatusMessage(FitnessMachineStatusType.EMERGENCY_STOP)
        is FitnessMachineStatus.StartedOrResumed -> FitnessMachineStatusMessage(FitnessMachineStatusType.PAUSING)
        is FitnessMachineStatus.Stopped -> FitnessMachineStatusMessage(FitnessMachineStatusType.RESUMING)
        is FitnessMachineStatus.Reset -> FitnessMachineStatusMessage(FitnessMachineStatusType.CONTROL_PERMISSION_LOST)
        is FitnessMachineStatus.TargetSpeedChanged -> FitnessMachineStatusMessage(FitnessMachineStatusType.TARGET_SPEED_CHANGED, status.targetSpeed)
        is FitnessMachineStatus.TargetInclineChanged -> FitnessMachineStatusMessage(FitnessMachineStatusType.TARGET_INCLINE_CHANGED, status.targetIncline)
        is FitnessMachineStatus.TargetResistanceLevelChanged -> FitnessMachineStatusMessage(FitnessMachineStatusType.TARGET_RESISTANCE_LEVEL_CHANGED, status.targetLevel)
        is FitnessMachineStatus.TargetPowerChanged -> FitnessMachineStatusMessage(FitnessMachineStatusType.TARGET_POWER_CHANGED, status.targetPower.toDouble())
        is FitnessMachineStatus.TargetHeartRateChanged -> FitnessMachineStatusMessage(FitnessMachineStatusType.TARGET_HEART_RATE_CHANGED, status.targetHeartRate.toDouble())
        is FitnessMachineStatus.TargetExpendedEnergyChanged -> FitnessMachineStatusMessage(FitnessMachineStatusType.TARGET_EXPENDED_ENERGY_CHANGED, status.targetExpendedEnergy.toDouble())
        is FitnessMachineStatus.TargetNumberOfStepsChanged -> FitnessMachineStatusMessage(FitnessMachineStatusType.TARGET_NUMBER_OF_STEPS_CHANGED, status.targetSteps.toDouble())
        is FitnessMachineStatus.TargetNumberOfStridesChanged -> FitnessMachineStatusMessage(FitnessMachineStatusType.TARGET_NUMBER_OF_STRIDES_CHANGED, status.targetStrides.toDouble())
        is FitnessMachineStatus.TargetDistanceChanged -> FitnessMachineStatusMessage(FitnessMachineStatusType.TARGET_DISTANCE_CHANGED, status.targetDistance.toDouble())
        is FitnessMachineStatus.TargetDurationChanged -> FitnessMachineStatusMessage(FitnessMachineStatusType.TARGET_DURATION_CHANGED, status.targetDuration.toDouble())
        is FitnessMachineStatus.TargetCadenceChanged -> FitnessMachineStatusMessage(FitnessMachineStatusType.TARGET_CADENCE_CHANGED, status.targetCadence)
        is FitnessMachineStatus.WheelCircumferenceChanged,
        is FitnessMachineStatus.SpinDown -> null
    }
}

/**
 * Matching is exact and case-sensitive, so "Male" or null gives null.
 */
internal fun BiologicalSex.Companion.parseBiologicalSex(sex: String?): BiologicalSex? = when (sex) {
    "male" -> BiologicalSex.male
    "female" -> BiologicalSex.female
    else -> null
}

/**
 * Never actually returns null. Every entry in "parameters" must be a string, or the cast throws
 * ClassCastException. A missing or null array gives an empty list.
 */
internal fun UartMessage.Factory.parseUartMessage(envelope: JSONObject): UartMessage? =
    UartMessage(
        command = envelope.optString("command"),
        parameters = envelope.optJSONArray("parameters")?.let { arr ->
            (0 until arr.length()).map { arr[it] as String }
        } ?: emptyList()
    )

/**
 * A missing age or height defaults to 0 and is rejected like an explicit 0. A missing "sex" key
 * throws from getString instead of returning null. An unrecognised sex string returns null.
 */
internal fun UserData.Companion.parseUserProfile(envelope: JSONObject): UserData? {
    // optInt also reads a numeric string such as "30" as 30, and a value it cannot read as a
    // number falls back to 0.
    val age = envelope.optInt("age", 0)
    val height = envelope.optInt("height", 0)
    // Android's JSONObject.getString turns a non-string value such as 1 into "1", which then
    // matches neither name and gives null.
    val sex = BiologicalSex.parseBiologicalSex(envelope.getString("sex"))
    // All three must be usable: age 30, height 0 and sex "male" give null.
    return if (age != 0 && height != 0 && sex != null) {
        // Height comes first, so height 180 and age 30 become UserData(180.0, 30.0, male).
        UserData(height.toDouble(), age.toDouble(), sex)
    } else {
        null
    }
}

/**
 * These strings are the movementDirection values sent by crossTrainerToMap. The when covers both
 * directions, so a new one needs a branch.
 */
internal fun CrossTrainerData.Direction.directionToWireName(): String = when (this) {
    CrossTrainerData.Direction.forward -> "forward"
    CrossTrainerData.Direction.backward -> "backward"
}

/**
 * Only exact, case-sensitive names match, and none maps to undefined, so "undefined" or
 * "Treadmill" returns null.
 */
internal fun FitnessMachineType.Companion.parseFitnessMachineType(rawValue: String): FitnessMachineType? =
    when (rawValue) {
        "crossTrainer" -> FitnessMachineType.crossTrainer
        "treadmill" -> FitnessMachineType.treadmill
        "rower" -> FitnessMachineType.rower
        "stepClimber" -> FitnessMachineType.stepClimber
        "stairClimber" -> FitnessMachineType.stairClimber
        "indoorBike" -> FitnessMachineType.indoorBike
        else -> null
    }

/**
 * Every map carries a "type" key so the receiver can tell records apart. Absent readings stay in
 * the map as null entries rather than being left out.
 */
internal fun CrossTrainerData.crossTrainerToMap(): Map<String, Any?> =
    mapOf(
        "type" to "crossTrainer",
        "time" to time,
        "speed" to speed,
        "averageSpeed" to averageSpeed,
        "distance" to distance,
        "stepRate" to stepRate,
        "averageStepRate" to averageStepRate,
        "strides" to strides,
        "inclination" to inclination,
        "rampAngle" to rampAngle,
        "positiveElevationGain" to positiveElevationGain,
        "negativeElevationGain" to negativeElevationGain,
        "resistanceLevel" to resistanceLevel,
        "expendedEnergy" to expendedEnergy,
        "energyPerHour" to energyPerHour,
        "energyPerMinute" to energyPerMinute,
        "heartRate" to heartRate,
        "remainingTime" to remainingTime,
        "power" to power,
        "averagePower" to averagePower,
        "movementDirection" to movementDirection.directionToWireName(),
    )

/**
 * Indoor bike fields are renamed to the keys the other machines use, for example elapsedTime to
 * "time" and totalEnergy to "expendedEnergy". This lets consumers read the same keys across
 * machine types.
 */
internal fun FitnessMachineIndoorBikeData.indoorBikeToMap(): Map<String, Any?> =
    mapOf(
        "type" to "indoorBike",
        "time" to getElapsedTime(),
        "speed" to getInstantaneousSpeed(),
        "averageSpeed" to getAverageSpeed(),
        "cadence" to getInstantaneousCadence(),
        "averageCadence" to getAverageCadence(),
        "distance" to getTotalDistance(),
        "resistanceLevel" to getResistanceLevel(),
        "expendedEnergy" to getTotalEnergy(),
        "energyPerHour" to getEnergyPerHour(),
        "energyPerMinute" to getEnergyPerMinute(),
        "heartRate" to getHeartRate(),
        "remainingTime" to getRemainingTime(),
        "power" to getInstantaneousPower(),
        "averagePower" to getAveragePower(),
    )

/**
 * Follows the other machine maps, with a "type" key and null entries for absent readings. pace and
 * averagePace pass through as read here, so a zero pace stays 0 instead of becoming null.
 */
internal fun RowerData.rowerToMap(): Map<String, Any?> =
    mapOf(
        "type" to "rower",
        "time" to time,
        "strokeRate" to strokeRate,
        "strokes" to strokes,
        "averageStrokeRate" to averageStrokeRate,
        "pace" to pace,
        "averagePace" to averagePace,
        "distance" to distance,
        "power" to power,
        "averagePower" to averagePower,
        "resistanceLevel" to resistanceLevel,
        "expendedEnergy" to expendedEnergy,
        "energyPerHour" to energyPerHour,
        "energyPerMinute" to energyPerMinute,
        "heartRate" to heartRate,
        "remainingTime" to remainingTime,
        "speed" to speed,
    )

/**
 * Elevation is a single elevationGain key here, while the cross trainer and treadmill maps split
 * it into positive and negative gain.
 */
internal fun StepClimberData.stepClimberToMap(): Map<String, Any?> =
    mapOf(
        "type" to "stepClimber",
        "time" to time,
        "floors" to floors,
        "steps" to steps,
        "stepRate" to stepRate,
        "averageStepRate" to averageStepRate,
        "elevationGain" to elevationGain,
        "expendedEnergy" to expendedEnergy,
        "energyPerHour" to energyPerHour,
        "energyPerMinute" to energyPerMinute,
        "heartRate" to heartRate,
        "remainingTime" to remainingTime,
    )

/**
 * Only pace and averagePace are filtered through finiteOrNull, so a zero, NaN or infinite pace
 * reaches the receiver as null.
 */
internal fun TreadmillData.treadmillToMap(): Map<String, Any?> =
    mapOf(
        "type" to "treadmill",
        "time" to time,
        "speed" to speed,
        "averageSpeed" to averageSpeed,
        "distance" to distance,
        "inclination" to inclination,
        "rampAngle" to rampAngle,
        "positiveElevationGain" to positiveElevationGain,
        "negativeElevationGain" to negativeElevationGain,
        "expendedEnergy" to expendedEnergy,
        "energyPerHour" to energyPerHour,
        "energyPerMinute" to energyPerMinute,
        "heartRate" to heartRate,
        "remainingTime" to remainingTime,
        "forceOnBelt" to forceOnBelt,
        "power" to power,
        "pace" to pace?.finiteOrNull(),
        "averagePace" to averagePace?.finiteOrNull(),
    )

/**
 * Uses the same "command" and "parameters" keys that parseUartMessage reads from JSON.
 */
internal fun UartMessage.uartMessageToMap(): Map<String, Any?> =
    mapOf(
        "command" to command,
        "parameters" to parameters,
    )

/**
 * The keys and values are kept to one character or a small integer: "p" is 1 for up, -1 for down
 * and 0 for idle, and "t" is "l", "r" or "?".
 */
internal fun JoystickState.joystickToMap(): Map<String, Any?> = buildMap {
    // Both whens must cover every value of their enums, so a new joystick type or position needs a
    // code here.
    val typeWire = when (type) {
        JoystickType.LEFT -> "l"
        JoystickType.RIGHT -> "r"
        JoystickType.UNKNOWN -> "?"
    }
    val positionWire = when (position) {
        JoystickPosition.UP -> 1
        JoystickPosition.DOWN -> -1
        JoystickPosition.IDLE -> 0
    }
    // buildMap keeps insertion order, so the map iterates "p" before "t".
    put("p", positionWire)
    put("t", typeWire)
}

/**
 * A single-entry map, with the level passed through unchanged.
 */
internal fun BatteryLevelMeasurement.batteryToMap(): Map<String, Any?> =
    mapOf("level" to level)

/**
 * Unlike the other maps, absent fields are left out entirely instead of being stored as null. A
 * device that reports nothing gives an empty map.
 */
internal fun DeviceInformation.deviceInfoToMap(): Map<String, Any?> = buildMap {
    // Each let adds its key only when the field is non-null, in the fixed order written here.
    modelNumber?.let { put("modelNumber", it) }
    serialNumber?.let { put("serialNumber", it) }
    manufacturerName?.let { put("manufacturerName", it) }
    softwareRevision?.let { put("softwareRevision", it) }
    hardwareRevision?.let { put("hardwareRevision", it) }
    firmwareRevision?.let { put("firmwareRevision", it) }
}

/** Returns this value, or null when it is zero, NaN or infinite. */
internal fun Double.finiteOrNull(): Double? =
    if (isFinite() && this != 0.0) this else null

/**
 * Maps each of the six library results to one response, and the when must cover them all, so a new
 * result needs a branch.
 */
internal fun FitnessMachineControlPoint.Result.toControlResponse(): FitnessMachineControlResponse = when (this) {
    FitnessMachineControlPoint.Result.success -> FitnessMachineControlResponse.SUCCESS
    FitnessMachineControlPoint.Result.unsupported -> FitnessMachineControlResponse.UNSUPPORTED
    FitnessMachineControlPoint.Result.invalidParameter -> FitnessMachineControlResponse.INVALID_PARAMETER
    FitnessMachineControlPoint.Result.failed -> FitnessMachineControlResponse.FAILED
    FitnessMachineControlPoint.Result.notPermitted -> FitnessMachineControlResponse.NOT_PERMITTED
    FitnessMachineControlPoint.Result.unknown -> FitnessMachineControlResponse.UNKNOWN
}

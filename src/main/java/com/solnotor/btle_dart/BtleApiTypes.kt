/*
 * Defines the values that cross the Pigeon channel between the host and Dart: enums that carry a
 * fixed integer code, data classes that flatten to and from positional lists, and an error type
 * for Dart. BtleMessageCodec writes each enum as its raw number and each class as its toList
 * output. It reads them back through fromRaw and fromList, so changing a raw number or the order
 * of a list changes what the other side decodes.
 */
package com.solnotor.btle_dart

/** The types of the Pigeon API between BtlePlugin and Dart; enums travel as their raw number. */
enum class AuthorizationStatus(val raw: Int) {
  AUTHORIZED(0), DENIED(1), NOT_DETERMINED(2), LOCATION_MISSING(3);

  companion object {
    /**
     * Returns null for a number with no entry instead of throwing; for example, fromRaw(7) is
     * null, and the codec then passes null on.
     */
    fun fromRaw(raw: Int) = entries.firstOrNull { it.raw == raw }
  }
}

enum class ScanStatus(val raw: Int) {
  POWERED_OFF(0), IDLE(1), SCANNING(2), NOT_AUTHORIZED(3);

  companion object {
    fun fromRaw(raw: Int) = entries.firstOrNull { it.raw == raw }
  }
}

enum class FitnessMachineCommand(val raw: Int) {
  REQUEST_CONTROL(0), RESET(1), START(2), STOP(3), PAUSE(4), COOLDOWN(5), SET_TARGET_SPEED(6),
  SET_TARGET_INCLINATION(7), SET_TARGET_RESISTANCE(8), SET_TARGET_POWER(9), SET_TARGET_HEART_RATE(10),
  SET_TARGET_EXPENDED_ENERGY(11), SET_TARGET_STEP_NUMBER(12), SET_TARGET_STRIDE_NUMBER(13),
  SET_TARGET_DISTANCE(14), SET_TARGET_DURATION(15), SET_TARGET_CADENCE(16), CUSTOM(17);

  companion object {
    fun fromRaw(raw: Int) = entries.firstOrNull { it.raw == raw }
  }
}

enum class FitnessMachineControlResponse(val raw: Int) {
  SUCCESS(0), UNSUPPORTED(1), INVALID_PARAMETER(2), FAILED(3), NOT_PERMITTED(4), UNKNOWN(5);

  companion object {
    fun fromRaw(raw: Int) = entries.firstOrNull { it.raw == raw }
  }
}

enum class FitnessMachineStatusType(val raw: Int) {
  RESET(0), STOPPED(1), PAUSED(2), STARTED(3), EMERGENCY_STOP(4), PAUSING(5), RESUMING(6),
  CONTROL_PERMISSION_LOST(7), TARGET_SPEED_CHANGED(8), TARGET_INCLINE_CHANGED(9),
  TARGET_RESISTANCE_LEVEL_CHANGED(10), TARGET_POWER_CHANGED(11), TARGET_HEART_RATE_CHANGED(12),
  TARGET_EXPENDED_ENERGY_CHANGED(13), TARGET_NUMBER_OF_STEPS_CHANGED(14), TARGET_NUMBER_OF_STRIDES_CHANGED(15),
  TARGET_DISTANCE_CHANGED(16), TARGET_DURATION_CHANGED(17), TARGET_CADENCE_CHANGED(18);

  companion object {
    fun fromRaw(raw: Int) = entries.firstOrNull { it.raw == raw }
  }
}

/** value is the target for the SET_TARGET_* commands; customPayload the bytes of CUSTOM. */
data class FitnessMachineControlRequest(
  val command: FitnessMachineCommand,
  val value: Double? = null,
  val customPayload: ByteArray? = null,
) {
  /**
   * The order is command, value, customPayload, and fromList reads these same positions, so
   * reordering one side breaks the other.
   */
  fun toList(): List<Any?> = listOf(command, value, customPayload)

  companion object {
    // Each cast throws when an element has the wrong type, and a list shorter than three throws on
    // indexing. The command cast is to a non-null type, so a null command also throws.
    fun fromList(list: List<Any?>) =
      FitnessMachineControlRequest(list[0] as FitnessMachineCommand, list[1] as Double?, list[2] as ByteArray?)
  }
}

data class FitnessMachineStatusMessage(val type: FitnessMachineStatusType, val value: Double? = null) {
  fun toList(): List<Any?> = listOf(type, value)

  companion object {
    fun fromList(list: List<Any?>) = FitnessMachineStatusMessage(list[0] as FitnessMachineStatusType, list[1] as Double?)
  }
}

data class UnityLoginResponse(val userId: Long?, val token: String?) {
  fun toList(): List<Any?> = listOf(userId, token)

  companion object {
    // userId is read as any Number and widened to Long, because the standard codec can decode a
    // small integer as Int; for example, Int 42 becomes 42L.
    fun fromList(list: List<Any?>) = UnityLoginResponse((list[0] as Number?)?.toLong(), list[1] as String?)
  }
}

/** An error for Dart: its code, message and details are sent as they are. */
class FlutterError(val code: String, override val message: String? = null, val details: Any? = null) : Throwable()

/*
 * Holds one treadmill sample with every field nullable, so fields absent from a notification stay
 * null, and converts it to and from JSON with Gson.
 */
package app.fitness.bluetooth

import com.google.gson.Gson

data class TreadmillData(
  var time: Int? = null,
  var speed: Double? = null,
  var averageSpeed: Double? = null,
  var distance: Int? = null,
  var inclination: Double? = null,
  var rampAngle: Double? = null,
  var positiveElevationGain: Double? = null,
  var negativeElevationGain: Double? = null,
  var expendedEnergy: Int? = null,
  var energyPerHour: Int? = null,
  var energyPerMinute: Int? = null,
  var heartRate: Int? = null,
  var metabolicEquivalent: Double? = null,
  var remainingTime: Int? = null,
  var forceOnBelt: Int? = null,
  var power: Int? = null
) {

  // Setting a positive pace also derives the speed from it; otherwise the speed is cleared
  var pace: Double? = null
    set(value) {
      field = value
      // A pace of 5.0 sets speed to 720.0, while a zero, negative or null pace clears speed. The
      // getter prefers 3600 / speed whenever speed is positive.
      value?.takeIf { it > 0 }?.let { speed = 3600 / it } ?: run { speed = null }
    }
    get() = speed?.takeIf { it > 0 }?.let { 3600 / it } ?: field

  /**
   * Mirrors pace for averageSpeed, and its getter returns 3600 / averageSpeed when that is
   * positive, falling back to the stored value otherwise.
   */
  var averagePace: Double? = null
    set(value) {
      field = value
      value?.takeIf { it > 0 }?.let { averageSpeed = 3600 / it } ?: run { averageSpeed = null }
    }
    get() = averageSpeed?.takeIf { it > 0 }?.let { 3600 / it } ?: field

  companion object {
    fun fromJson(jsonString: String): TreadmillData =
      Gson().fromJson(jsonString, TreadmillData::class.java)
  }

  fun toJson(): String = Gson().toJson(this)
}

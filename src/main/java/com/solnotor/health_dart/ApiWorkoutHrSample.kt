/*
 * Pairs a time with a value, both required Longs. fromList throws if either list entry is null or
 * of another type.
 */
package com.solnotor.health_dart

data class ApiWorkoutHrSample (
  val time: Long,
  val value: Long

) {
  fun toList(): List<Any?> {
    return listOf(
      time,
      value
    )
  }
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): ApiWorkoutHrSample {
      val time = pigeonVar_list[0] as Long
      val value = pigeonVar_list[1] as Long
      return ApiWorkoutHrSample(time, value)
    }
  }
}

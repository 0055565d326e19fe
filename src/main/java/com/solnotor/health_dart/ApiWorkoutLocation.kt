/*
 * Holds one timed workout location, with an optional altitude, and converts it to and from a
 * four-element positional list. toList and fromList must keep the same order.
 */
package com.solnotor.health_dart

data class ApiWorkoutLocation(
    val time: Long,
    val latitude: Double,
    val longitude: Double,
    val altitude: Double?
) {
    fun toList(): List<Any?> = listOf(time, latitude, longitude, altitude)

    companion object {
        fun fromList(pigeonVar_list: List<Any?>): ApiWorkoutLocation {
            val time = pigeonVar_list[0] as Long
            val latitude = pigeonVar_list[1] as Double
            val longitude = pigeonVar_list[2] as Double
            // Only altitude may be null. Any other null slot, a wrong type or a list shorter than
            // four elements makes fromList throw.
            val altitude = pigeonVar_list[3] as Double?

            return ApiWorkoutLocation(time, latitude, longitude, altitude)
        }
    }
}

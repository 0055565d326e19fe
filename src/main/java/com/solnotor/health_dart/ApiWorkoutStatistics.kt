/*
 * Describes aggregate values for one sample type over a start-to-end interval. min, max, avg and
 * sum stay null when absent. The class converts to and from a seven-element positional list in
 * matching order.
 */
package com.solnotor.health_dart

data class ApiWorkoutStatistics(
    val start: Long,
    val end: Long,
    val quantityType: ApiSampleType,
    val min: Double? = null,
    val max: Double? = null,
    val avg: Double? = null,
    val sum: Double? = null
) {
    fun toList(): List<Any?> = listOf(start, end, quantityType, min, max, avg, sum)

    companion object {
        fun fromList(pigeonVar_list: List<Any?>): ApiWorkoutStatistics {
            val start = pigeonVar_list[0] as Long
            val end = pigeonVar_list[1] as Long
            val quantityType = pigeonVar_list[2] as ApiSampleType
            // The four aggregates accept null. For example, the list [start, end, type, null,
            // null, null, null] rebuilds an object equal to one built with only start, end and
            // quantityType.
            val min = pigeonVar_list[3] as Double?
            val max = pigeonVar_list[4] as Double?
            val avg = pigeonVar_list[5] as Double?
            val sum = pigeonVar_list[6] as Double?

            return ApiWorkoutStatistics(
                start = start,
                end = end,
                quantityType = quantityType,
                min = min,
                max = max,
                avg = avg,
                sum = sum
            )
        }
    }
}

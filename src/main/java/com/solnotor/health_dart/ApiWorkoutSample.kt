/*
 * Carries one workout with its device, statistics, locations and heart-rate samples. toList
 * flattens it into an eleven-element positional list, and fromList rebuilds it by reading the same
 * indices. Both methods must keep the same order, so a new field has to be added at the same index
 * in both.
 */
package com.solnotor.health_dart

data class ApiWorkoutSample(
    val id: String,
    val start: Long,
    val end: Long,
    val source: String,
    val device: ApiDevice?,
    val activityType: WorkoutActityType,
    val statistics: List<ApiWorkoutStatistics>,
    val locations: List<ApiWorkoutLocation>,
    val hrSamples: List<ApiWorkoutHrSample>,
    val isManual: Boolean,
    val externalId: String?,
) {
    /**
     * Nested device, statistics, locations and hrSamples go in as the objects themselves, not as
     * lists.
     */
    fun toList(): List<Any?> =
        listOf(id, start, end, source, device, activityType, statistics, locations, hrSamples, isManual, externalId)

    companion object {
        fun fromList(pigeonVar_list: List<Any?>): ApiWorkoutSample {
            val id = pigeonVar_list[0] as String
            val start = pigeonVar_list[1] as Long
            val end = pigeonVar_list[2] as Long
            val source = pigeonVar_list[3] as String
            // device and externalId may be null. Every other slot must hold a non-null value of
            // the cast type, or the cast throws.
            val device = pigeonVar_list[4] as ApiDevice?
            val activityType = pigeonVar_list[5] as WorkoutActityType
            // These generic list casts are unchecked at runtime because of type erasure. An
            // element of the wrong type fails only later, when it is read.
            val statistics = pigeonVar_list[6] as List<ApiWorkoutStatistics>
            val locations = pigeonVar_list[7] as List<ApiWorkoutLocation>
            val hrSamples = pigeonVar_list[8] as List<ApiWorkoutHrSample>
            val isManual = pigeonVar_list[9] as Boolean
            val externalId = pigeonVar_list[10] as String?

            return ApiWorkoutSample(
                id = id,
                start = start,
                end = end,
                source = source,
                device = device,
                activityType = activityType,
                statistics = statistics,
                locations = locations,
                hrSamples = hrSamples,
                isManual = isManual,
                externalId = externalId
            )
        }
    }
}

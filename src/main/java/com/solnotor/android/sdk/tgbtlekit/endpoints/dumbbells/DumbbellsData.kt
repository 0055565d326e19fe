/*
 * Plain values serialised with Gson, which names JSON keys after the Kotlin properties. Renaming a
 * property changes the JSON that Dart receives.
 */
package com.solnotor.android.sdk.tgbtlekit.endpoints.dumbbells

import com.google.gson.Gson

/** What the dumbbells report, as DumbbellsEndpoint decodes it; each goes to Dart as JSON. */
data class RepetitionTimingData(val concentric: Int, val excentric: Int, val tension: Int)

/**
 * MovementCountData and RepetitionTimingData have no toJson of their own. They are serialised as
 * part of RepetitionData.
 */
data class MovementCountData(val type: DumbbellsMovementType, val count: Int)

data class RepetitionData(
    val movement: List<MovementCountData>,
    val exercisingTime: Int,
    val activeTime: Int,
    val averageRecordedTimes: RepetitionTimingData,
) {
    fun toJson(): String = Gson().toJson(this)

    companion object {
        // Parses the same shape that toJson writes.
        fun fromJson(jsonString: String): RepetitionData = Gson().fromJson(jsonString, RepetitionData::class.java)
    }
}

data class TimingStatisticsData(val movementsTime: Int, val reps: Int, val concentric: Int, val excentric: Int) {
    fun toJson(): String = Gson().toJson(this)
}

data class UsageStatisticsData(val movementsTime: Int, val activeTime: Int, val exercisingTime: Int) {
    fun toJson(): String = Gson().toJson(this)
}

data class ErrorLogData(val i2cErrorsCount: Int, val dryErrorsCount: Int, val beltRequests: Int) {
    fun toJson(): String = Gson().toJson(this)
}

// Stand-in for Google Fit (com.google.android.gms.fitness, not served here).
package com.google.android.gms.fitness.data

/**
 * Equality here is by identity; Google Fit's DataType compares name and fields.
 */
class DataType private constructor(val name: String, internal val readScope: String) {
    override fun toString() = name

    companion object {
        private const val ACTIVITY_READ = "https://www.googleapis.com/auth/fitness.activity.read"

        @JvmField
        val TYPE_STEP_COUNT_DELTA = DataType("com.google.step_count.delta", ACTIVITY_READ)

        @JvmField
        val AGGREGATE_STEP_COUNT_DELTA = DataType("com.google.step_count.delta", ACTIVITY_READ)
    }
}

// Stand-in for the Samsung Health SDK (com.samsung.android.sdk.healthdata, not served here).
package com.samsung.android.sdk.healthdata

object HealthConstants {
    object StepCount {
        const val HEALTH_DATA_TYPE = "com.samsung.health.step_count"
        const val START_TIME = "start_time"
        const val COUNT = "count"
        const val DISTANCE = "distance"
        const val SPEED = "speed"
    }
}

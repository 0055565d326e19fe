package lifestyle

import com.solnotor.sdk.lifestyle.LifestyleType
import java.util.Date

/** One period of walking read from a provider, with the steps, time and calories derived from it. */
data class ActivityRecord(
    val id: String,
    val start: Date,
    val source: LifestyleType,
    val stepsFromDistance: Int,
    val activityKcal: Int,
    val kcalPerHour: Double,
    val durationSeconds: Int,
    val steps: Int,
    val isManual: Boolean,
)

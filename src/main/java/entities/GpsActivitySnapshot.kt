package entities

import com.solnotor.mywellness.outdoor.core.data.local.model.ActivitySummary

/** The progress of a running activity: its totals and the last heart rate (null without one). */
class GpsActivitySnapshot(private val summary: ActivitySummary, private val heartRate: Int?) {
    fun summary() = summary
    fun heartRate() = heartRate
    fun distance() = summary.distance().toInt()
    fun duration() = summary.duration()
    fun moves() = summary.moves()
}

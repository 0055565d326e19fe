package entities

import com.solnotor.mywellness.outdoor.core.data.local.model.ActivitySummary
import java.util.Date

/** An outdoor activity session: its id, start date and its state with the totals so far. */
class GpsActivity(private val id: String, private val startDate: Date, private val summary: ActivitySummary) {
    fun id() = id
    fun startDate() = startDate
    fun summary() = summary
    fun state() = summary
}

/*
 * Checks goal handling and stat formatting of the outdoor screens in isolation. It covers how each
 * goal type turns stored values into display text and back, and how the two goal input views react
 * to typed characters and deletes. It also covers how activity stats are labelled and formatted
 * for metric and US units. Distance goals are stored in meters and shown in kilometers, duration
 * goals are minutes shown as hours and minutes, and moves are whole numbers.
 */
package com.solnotor.mywellness.outdoor

import android.view.KeyEvent
import com.solnotor.mywellness.outdoor.core.data.local.model.ActivitySummary
import com.solnotor.mywellness.outdoor.core.data.local.model.GpsActivityStatus
import com.solnotor.mywellness.outdoor.core.data.local.model.GpsActivityType
import com.solnotor.mywellness.outdoor.features.shared.ActivityInfo
import com.solnotor.mywellness.outdoor.features.shared.views.GoalTextField
import com.solnotor.mywellness.outdoor.features.shared.views.GoalValueEditText
import com.solnotor.mywellness.outdoor.features.shared.views.GoalTypes
import com.solnotor.mywellness.sdk.android.common.model.MeasurementSystemTypes.Metric
import com.solnotor.mywellness.sdk.android.common.model.MeasurementSystemTypes.UsStandard
import com.solnotor.tgapp.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class GoalsAndStatsTest {

    @Test
    fun goalsAreShownAndStoredInTheirUnits() {
        // 5000 m shows as "5" and 2500 m as "2.5"; a free goal shows empty text.
        assertEquals(listOf("5", "2.5", ""), listOf(GoalTypes.DISTANCE.toDisplayText(5000.0), GoalTypes.DISTANCE.toDisplayText(2500.0), GoalTypes.FREE.toDisplayText(0.0)))
        // normalize turns display units into stored whole numbers: 2.5 km becomes 2500 m, 90.9
        // minutes becomes 90, 120.9 moves becomes 120, and a free goal gives 0.
        assertEquals(listOf(2500, 90, 120, 0), listOf(GoalTypes.DISTANCE.normalize(2.5), GoalTypes.DURATION.normalize(90.9), GoalTypes.MOVES.normalize(120.9), GoalTypes.FREE.normalize(7.0)))
        // 90 minutes shows as 01:30, and moves drop the fraction, so 120.9 shows as 120.
        assertEquals("01:30" to "120", GoalTypes.DURATION.toDisplayText(90.0) to GoalTypes.MOVES.toDisplayText(120.9))
        // itemLabel and elapsedLabel map a measurement system to a string resource, here over both
        // systems.
        assertEquals(listOf(R.string.gps_kilometers, R.string.gps_miles), listOf(Metric, UsStandard).map(GoalTypes.DISTANCE.itemLabel))
        assertEquals(listOf(R.string.gps_common_km, R.string.gps_common_miles), listOf(Metric, UsStandard).map(GoalTypes.DISTANCE.elapsedLabel))
    }

    @Test
    fun typedGoalsAreReadAsNumbersOrHoursAndMinutes() {
        // Each character is set on its own, like a keystroke: 1, 2, 3, ., 4, 5 ends as 12.4, so
        // the third integer digit and the second decimal are dropped.
        val distance = GoalTextField(RuntimeEnvironment.getApplication(), null).apply { goalType = GoalTypes.DISTANCE }
        "123.45".forEach { distance.binding.input.setText(it.toString()) }
        assertEquals(12.4, distance.value, 1e-9)
        assertEquals("12.4", distance.binding.valueLabel.text.toString())

        // Duration digits fill from the right: 1, 3, 0 reads as 1 h 30 min, or 90 minutes; a
        // delete drops the last digit, leaving 13 minutes.
        val duration = GoalTextField(RuntimeEnvironment.getApplication(), null).apply { goalType = GoalTypes.DURATION }
        "130".forEach { duration.binding.input.setText(it.toString()) }
        assertEquals(90.0 to "01:30", duration.value to duration.binding.valueLabel.text.toString())
        duration.binding.input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL))
        assertEquals(13.0 to "00:13", duration.value to duration.binding.valueLabel.text.toString())

        // Switched from duration to distance: only the distance watcher reads the input.
        val switched = GoalTextField(RuntimeEnvironment.getApplication(), null).apply { goalType = GoalTypes.DURATION; goalType = GoalTypes.DISTANCE }
        switched.binding.input.setText("5")
        assertEquals(5.0, switched.value, 1e-9)
    }

    @Test
    fun goalValuesAreEditedUpToTheirDigitsAndDeletedOneDigitAtATime() {
        val locale = Locale.getDefault()
        // The default locale is process-wide, so it is restored in finally.
        Locale.setDefault(Locale.ITALY)  // a comma decimal separator
        try {
            // A moves goal starts at 120.
            val edit = GoalValueEditText(RuntimeEnvironment.getApplication(), null).apply { goalType = GoalTypes.MOVES }
            assertEquals("120", edit.text.toString())
            edit.text!!.append("5")
            assertEquals("1205" to 1205.0, edit.text.toString() to edit.value)
            edit.text!!.clear()
            // A lone decimal point is kept as typed.
            edit.text!!.append(".")
            assertEquals(".", edit.text.toString())
            edit.text!!.clear()
            // The dot is accepted as the separator even under a comma locale.
            edit.text!!.append("12.34")
            assertEquals("12.34", edit.text.toString())
            // The first delete zeroes the last decimal, turning 12.34 into 12.30; the second drops
            // the fraction, leaving 12.
            edit.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
            assertEquals("12.30", edit.text.toString())
            edit.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
            assertEquals("12", edit.text.toString())
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun statsAreFormattedForMetricAndUsUnits() {
        // 5230 m in 35 min 50 s: 2.43 m/s, 6:51 per km.
        val summary = ActivitySummary(GpsActivityStatus.STARTED, GpsActivityType.RUNNING, distance = 5230.0, duration = 2_150_000, elevationGain = 42.0, calories = 350.4, moves = 351.2)
        // 150 is the heart rate passed for the BPM row; the pace row is given null instead.
        fun stats(system: com.solnotor.mywellness.sdk.android.common.model.MeasurementSystemTypes) =
            GpsActivityType.RUNNING.info.getValue(GoalTypes.DISTANCE).map { it.label[system] + " " + it.value(system, summary, 150) } +
                ActivityInfo.PACE.value(system, summary, null)
        assertEquals(listOf("KM 5.2", "TIME 35:50", "BPM 150", "AVG KM/H 8.757209302325583", "MOVES 351", "KCAL 350", "06:51"), stats(Metric))
        assertEquals(listOf("MILES 3.2", "TIME 35:50", "BPM 150", "AVG MILES/H 5.44147590139535", "MOVES 351", "KCAL 350", "11:01"), stats(UsStandard))
        // With no summary, distance reads 0.0; with no heart rate, BPM reads a dash.
        assertEquals("0.0" to "-", ActivityInfo.KM.value(Metric, null, null) to ActivityInfo.BPM.value(Metric, null, null))
        // 42 m climbed.
        assertEquals(listOf("M GAINED 42", "FT GAINED 138"), listOf(Metric, UsStandard).map { ActivityInfo.M_GAINED.label[it] + " " + ActivityInfo.M_GAINED.value(it, summary, null) })
    }
}

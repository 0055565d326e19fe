/*
 * Holds three dialog fragments of the outdoor activity flow. Each is built through a create
 * factory that stores its inputs and callback in fields before the dialog is shown. PauseDialog
 * lists the goal and current stats, then either calls onFinish or restarts the shared tracker.
 * CountDownDialog plays the countdown and calls onDone when it ends, and SetGoalValueDialog passes
 * the number typed into a goal field to onValue. These fields are not saved in the fragment's
 * state, so a fragment the system recreates starts from the defaults.
 */
package com.solnotor.mywellness.outdoor.features

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.solnotor.mywellness.outdoor.core.data.local.model.GpsActivityType
import com.solnotor.mywellness.outdoor.features.shared.views.GoalTextField
import com.solnotor.mywellness.outdoor.features.shared.views.GoalTypes
import com.solnotor.mywellness.outdoor.features.shared.views.OutdoorCountDownView
import com.solnotor.mywellness.sdk.android.common.model.MeasurementSystemTypes
import com.solnotor.tgapp.R
import entities.GpsActivitySnapshot
import tracking.GpsActivityTracker

/** Shown on pause: the goal and the stats so far; finish (and save) or resume. */
class PauseDialog : DialogFragment() {
    private var type = GpsActivityType.WALKING
    private var goal = GoalTypes.UNDEFINED
    private var goalValue = 0
    private var measurement = MeasurementSystemTypes.Metric
    private var snapshot: GpsActivitySnapshot? = null
    private var errorCode: Int? = null
    private var onFinish: (Boolean) -> Unit = {}

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Builds one line per info entry of the goal, using labels and values in the chosen unit
        // system. Without a snapshot, the summary and heart rate are passed as null, and a goal
        // with no info entry yields no stats lines.
        val stats = type.info[goal].orEmpty().map { "${it.label[measurement]}: ${it.value(measurement, snapshot?.summary(), snapshot?.heartRate())}" }
        // listOfNotNull drops the goal line when its text is empty and the error line when
        // errorCode is null; in that case the message is only the stats.
        val message = listOfNotNull(
            goal.toDisplayText(goalValue.toDouble()).takeIf { it.isNotEmpty() }?.let { "${getString(goal.pickerLabel)}: $it" },
            errorCode?.let { getString(R.string.gps_error_code, it) },
        ) + stats
        // The buttons close the dialog after running their handler. onFinish only ever receives
        // true from this dialog.
        return MaterialAlertDialogBuilder(requireContext(), R.style.AlertDialogTheme)
            .setTitle(R.string.gps_speech_activity_paused)
            .setMessage(message.joinToString("\n"))
            .setPositiveButton(R.string.gps_finish) { _, _ -> onFinish(true) }
            .setNegativeButton(R.string.gps_resume) { _, _ -> GpsActivityTracker.instance?.start() }
            .create()
    }

    /**
     * Resume goes through the tracker singleton; when instance is null, pressing it only closes
     * the dialog.
     */
    companion object {
        fun create(
            type: GpsActivityType, goal: GoalTypes, goalValue: Int, measurement: MeasurementSystemTypes,
            snapshot: GpsActivitySnapshot?, errorCode: Int?, onFinish: (Boolean) -> Unit,
        ) = PauseDialog().also {
            it.type = type
            it.goal = goal
            it.goalValue = goalValue
            it.measurement = measurement
            it.snapshot = snapshot
            it.errorCode = errorCode
            it.onFinish = onFinish
        }
    }
}

/** The 3-2-1-go before tracking starts, spoken when voice feedback is on. */
class CountDownDialog : DialogFragment() {
    private var onDone: () -> Unit = {}

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val countDown = OutdoorCountDownView(requireContext())
        countDown.listener = object : OutdoorCountDownView.FinishListener {
            override fun onFinish() {
                // dismissAllowingStateLoss lets the dialog close even when the countdown ends
                // after the activity has saved its state, where dismiss would throw.
                dismissAllowingStateLoss()
                onDone()
            }
        }
        // The countdown lasts 3000 ms. The second argument turns speech on only while the audio
        // switch is enabled, and that switch is on by default.
        countDown.startCountDown(3000, NotificationText.isEnabled(requireContext()))
        return Dialog(requireContext(), android.R.style.Theme_Translucent_NoTitleBar).apply { setContentView(countDown) }
    }

    companion object {
        fun create(onDone: () -> Unit) = CountDownDialog().apply { this.onDone = onDone }
    }
}

/** Asks for the value of a goal: kilometres or miles, hours and minutes, or moves. */
class SetGoalValueDialog : DialogFragment() {
    private var goalType = GoalTypes.UNDEFINED
    private var measurement = MeasurementSystemTypes.Metric
    private var onValue: (Double) -> Unit = {}

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val field = GoalTextField(requireContext(), null).also { it.goalType = goalType }
        // field.value is read only when OK is pressed; closing the dialog any other way calls no
        // callback.
        return MaterialAlertDialogBuilder(requireContext(), R.style.AlertDialogTheme)
            .setTitle(goalType.editTitleLabel)
            .setMessage(goalType.itemLabel(measurement))
            .setView(field)
            .setPositiveButton(R.string.common_ok) { _, _ -> onValue(field.value) }
            .create()
    }

    companion object {
        fun create(goalType: GoalTypes, measurement: MeasurementSystemTypes, onValue: (Double) -> Unit) = SetGoalValueDialog().apply {
            this.goalType = goalType
            this.measurement = measurement
            this.onValue = onValue
        }
    }
}

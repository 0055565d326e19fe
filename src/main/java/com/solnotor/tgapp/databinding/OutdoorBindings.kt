/*
 * Hand-written view bindings for the outdoor, heart-rate monitor and settings layouts. Each class
 * takes an inflated root and resolves its views once, in its initializers, with
 * ViewCompat.requireViewById, so a missing id throws IllegalArgumentException when the binding is
 * built. Nested bindings take the root of a child view found by id, and their lookups run inside
 * that root. This is why one id, such as value_text or back_button, can name different views in
 * different bindings. The companion inflate helpers build a binding from a freshly inflated
 * layout.
 */
package com.solnotor.tgapp.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.solnotor.mywellness.outdoor.features.shared.views.GoalPickerView
import com.solnotor.mywellness.outdoor.features.shared.views.GpsActivityTrackerInfoView
import com.solnotor.mywellness.outdoor.features.shared.views.GpsActivityTypeView
import com.solnotor.mywellness.outdoor.features.shared.views.PlayBtnView
import com.solnotor.tgapp.R

// View bindings of the outdoor layouts, written as the Android Gradle plugin would generate them.

class ActivityOutdoorBinding(val root: View) {
    /**
     * The inner bindings are built here, so constructing ActivityOutdoorBinding checks every view
     * under both controls and content.
     */
    val controls = OutdoorControlsBinding(ViewCompat.requireViewById(root, R.id.controls))
    val content = OutdoorContentBinding(ViewCompat.requireViewById(root, R.id.content))

    companion object {
        // With a null parent, the root's layout attributes have no parent to apply to. The caller
        // places root, for example with setContentView.
        fun inflate(inflater: LayoutInflater) = ActivityOutdoorBinding(inflater.inflate(R.layout.activity_outdoor, null, false))
    }
}

class OutdoorControlsBinding(val root: View) {
    /**
     * Looked up inside the controls root only, so it cannot pick up a back_button from another
     * part of the layout.
     */
    val backButton: View = ViewCompat.requireViewById(root, R.id.back_button)
    val activityTypeView: GpsActivityTypeView = ViewCompat.requireViewById(root, R.id.activity_type_view)
    val goalRow: View = ViewCompat.requireViewById(root, R.id.goal_row)
    /**
     * Same id as OutdoorProgressBinding.valueText. Each binding finds the view under its own root.
     */
    val valueText: TextView = ViewCompat.requireViewById(root, R.id.value_text)
    val unitLabel: TextView = ViewCompat.requireViewById(root, R.id.unit_label)
    /**
     * Typed as ViewGroup so that callers can add child views to it.
     */
    val trackerContainer: ViewGroup = ViewCompat.requireViewById(root, R.id.tracker_container)
}

class OutdoorContentBinding(val root: View) {
    val titleText: TextView = ViewCompat.requireViewById(root, R.id.title_text)
    val goalPicker: GoalPickerView = ViewCompat.requireViewById(root, R.id.goal_picker)
    val trackerLayout: View = ViewCompat.requireViewById(root, R.id.tracker_layout)
    val progress = OutdoorProgressBinding(ViewCompat.requireViewById(root, R.id.progress))
    val playControls = OutdoorPlayControlsBinding(ViewCompat.requireViewById(root, R.id.play_controls))
}

class OutdoorProgressBinding(val root: View) {
    val trackerInfo: GpsActivityTrackerInfoView = ViewCompat.requireViewById(root, R.id.tracker_info)
    val progressBar: ProgressBar = ViewCompat.requireViewById(root, R.id.progress_bar)
    val valueText: TextView = ViewCompat.requireViewById(root, R.id.value_text)
    val goalText: TextView = ViewCompat.requireViewById(root, R.id.goal_text)
}

class OutdoorPlayControlsBinding(val root: View) {
    val playButton: PlayBtnView = ViewCompat.requireViewById(root, R.id.play_button)
    val settingsButton: View = ViewCompat.requireViewById(root, R.id.settings_button)
}

class GoalTextFieldBinding(val root: View) {
    val input: EditText = ViewCompat.requireViewById(root, R.id.input)
    val valueLabel: TextView = ViewCompat.requireViewById(root, R.id.value_label)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): GoalTextFieldBinding {
            // Inflated with attach set to false so that the view returned is the inflated root,
            // not the parent. It is then added by hand only when asked.
            val root = inflater.inflate(R.layout.goal_text_field, parent, false)
            // With attachToParent true and a null parent, nothing is added and no error is raised.
            if (attachToParent) parent?.addView(root)
            return GoalTextFieldBinding(root)
        }
    }
}

class HrMonitorBinding(val root: View) {
    val backButton: View = ViewCompat.requireViewById(root, R.id.back_button)
    val connectedDevice = HrConnectedDeviceBinding(ViewCompat.requireViewById(root, R.id.connected_device))
    val scanningLayout: View = ViewCompat.requireViewById(root, R.id.scanning_layout)
    val emptyLayout: View = ViewCompat.requireViewById(root, R.id.empty_layout)
    val devicesLayout: View = ViewCompat.requireViewById(root, R.id.devices_layout)
    val devicesList: RecyclerView = ViewCompat.requireViewById(root, R.id.devices_list)

    companion object {
        fun inflate(inflater: LayoutInflater) = HrMonitorBinding(inflater.inflate(R.layout.hr_monitor, null, false))
    }
}

class HrConnectedDeviceBinding(val root: View) {
    val deviceName: TextView = ViewCompat.requireViewById(root, R.id.device_name)
    val deviceStatus: TextView = ViewCompat.requireViewById(root, R.id.device_status)
}

class ActivitySettingsBinding(val root: View) {
    val backButton: View = ViewCompat.requireViewById(root, R.id.back_button)
    /**
     * The audio_row view is bound with SettingsRowBinding, so it must contain icon, title and
     * audio_switch.
     */
    val audioRow = SettingsRowBinding(ViewCompat.requireViewById(root, R.id.audio_row))
    val audioSection: View = ViewCompat.requireViewById(root, R.id.audio_section)
    /**
     * Same id as in HrMonitorBinding. Each is found inside its own layout.
     */
    val devicesList: RecyclerView = ViewCompat.requireViewById(root, R.id.devices_list)
    val hrMonitorButton: View = ViewCompat.requireViewById(root, R.id.hr_monitor_button)

    companion object {
        fun inflate(inflater: LayoutInflater) = ActivitySettingsBinding(inflater.inflate(R.layout.activity_settings, null, false))
    }
}

class SettingsRowBinding(val root: View) {
    val icon: ImageView = ViewCompat.requireViewById(root, R.id.icon)
    val title: TextView = ViewCompat.requireViewById(root, R.id.title)
    /**
     * Typed as CompoundButton, so the layout may use any checkable toggle with this id.
     */
    val audioSwitch: CompoundButton = ViewCompat.requireViewById(root, R.id.audio_switch)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): SettingsRowBinding {
            // Same pattern as GoalTextFieldBinding.inflate: inflate detached, then add to the
            // parent by hand only when asked.
            val root = inflater.inflate(R.layout.settings_row, parent, false)
            if (attachToParent) parent?.addView(root)
            return SettingsRowBinding(root)
        }
    }
}

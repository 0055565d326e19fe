package com.solnotor.mywellness.outdoor.features.shared.views

import com.solnotor.mywellness.sdk.android.common.model.MeasurementSystemTypes
import com.solnotor.tgapp.R
import com.solnotor.mywellness.outdoor.features.shared.TimeFormat
import utils.NumberUtils
import java.util.concurrent.TimeUnit

/**
 * Enum describing the workout goal options with all their properties.
 *
 * @property defaultValue The default value for this goal type when first selected
 * @property maxDigit The maximum number of digits for the numeric input
 * @property toDisplayText Function to convert the goal value to display text
 * @property normalize Function to convert user input to the storage format
 * @property pickerLabel String resource for the button text
 * @property elapsedLabel Function to get the elapsed label based on measurement system
 * @property editTitleLabel String resource for the edit dialog title
 * @property itemVisibility Whether items should be visible for this goal type
 * @property isProgressVisible Whether progress tracking should be visible
 */
enum class GoalTypes(
    val id: Int,
    val pickerLabel: Int,
    val elapsedLabel: (MeasurementSystemTypes) -> Int,
    val editTitleLabel: Int,
    val itemVisibility: Boolean,
    val defaultValue: Double,
    val maxDigit: Int,
    val isProgressVisible: Boolean,
    val toDisplayText: (Double) -> String,
    val normalize: (Double) -> Int,
    val itemLabel: (MeasurementSystemTypes) -> Int
) {
    /**
     * Has no numeric goal: zero digits, zero value, empty text, hidden items and progress.
     * UNDEFINED shares these and differs only in id and labels.
     */
    FREE(
        id = R.id.free_btn,
        pickerLabel = R.string.gps_goal_free,
        elapsedLabel = { R.string.gps_elapsed_time },
        editTitleLabel = R.string.empty,
        itemVisibility = false,
        defaultValue = 0.0,
        maxDigit = 0,
        isProgressVisible = false,
        toDisplayText = { "" },
        normalize = { 0 },
        itemLabel = { R.string.empty },
    ),
    /**
     * The stored value is 1000 times the displayed one: 5000.0 shows as 5, and input 2.5 is stored
     * as 2500. Fractions below a thousandth are cut off by toInt. A measurement system other than
     * Metric or UsStandard falls back to R.string.empty.
     */
    DISTANCE(
        id = R.id.distance_btn,
        pickerLabel = R.string.gps_goal_distance,
        elapsedLabel = { measurementSystem ->
            mapOf(
                MeasurementSystemTypes.Metric to R.string.gps_common_km,
                MeasurementSystemTypes.UsStandard to R.string.gps_common_miles
            )[measurementSystem] ?: R.string.empty
        },
        defaultValue = 5000.0,
        maxDigit = 2,
        editTitleLabel = R.string.gps_distance_goal,
        itemVisibility = true,
        isProgressVisible = true,
        toDisplayText = { NumberUtils.format(it / 1000) },
        normalize = { (it * 1000).toInt() },
        itemLabel = { measurementSystem ->
            mapOf(
                MeasurementSystemTypes.Metric to R.string.gps_kilometers,
                MeasurementSystemTypes.UsStandard to R.string.gps_miles
            )[measurementSystem] ?: R.string.empty
        }
    ),
    /**
     * The value is in whole minutes and is shown as hours and minutes. For example, 90 gives hh 1
     * and mm 30. Any fraction of a minute is dropped by toLong.
     */
    DURATION(
        id = R.id.duration_btn,
        pickerLabel = R.string.gps_goal_duration,
        elapsedLabel = { R.string.gps_common_time },
        defaultValue = 20.0, // 20 minutes
        maxDigit = 4,
        editTitleLabel = R.string.gps_duration_goal,
        itemVisibility = true,
        isProgressVisible = true,
        toDisplayText = {
            val hh = TimeUnit.MINUTES.toHours(it.toLong())
            val mm = TimeUnit.MINUTES.toMinutes(it.toLong()) - hh * 60
            "%s:%s".format(TimeFormat.pad(hh), TimeFormat.pad(mm))
        },
        normalize = { it.toInt() },
        itemLabel = { R.string.gps_hours_minutes }
    ),
    /**
     * Moves are whole counts, so both display and storage truncate the fraction. For example,
     * 120.9 shows as 120.
     */
    MOVES(
        id = R.id.moves_btn,
        pickerLabel = R.string.gps_goal_moves,
        elapsedLabel = { R.string.gps_goal_moves },
        defaultValue = 120.0,
        maxDigit = 5,
        editTitleLabel = R.string.gps_moves_goal,
        itemVisibility = true,
        isProgressVisible = true,
        toDisplayText = { it.toInt().toString() },
        normalize = { it.toInt() },
        itemLabel = { R.string.gps_goal_moves },
    ),
    UNDEFINED(
        id = R.id.undefined_btn,
        pickerLabel = R.string.gps_goal_set,
        elapsedLabel = { R.string.gps_elapsed_time },
        defaultValue = 0.0,
        maxDigit = 0,
        editTitleLabel = R.string.empty,
        itemVisibility = false,
        isProgressVisible = false,
        toDisplayText = { "" },
        normalize = { 0 },
        itemLabel = { R.string.empty },
    )
}

/*
 * Builds spoken strings from elapsed milliseconds, metres, pace and calories, choosing kilometre
 * or mile string resources by measurement system.
 */
package com.solnotor.mywellness.outdoor.features

import android.content.Context
import com.solnotor.mywellness.sdk.android.common.model.MeasurementSystemTypes
import com.solnotor.tgapp.R
import units.toMiles
import java.util.concurrent.TimeUnit
import kotlin.math.roundToLong

/** Spoken texts of the outdoor stats. */
fun formatTime(context: Context, elapsed: Long): String {
    val minutes = TimeUnit.MILLISECONDS.toMinutes(elapsed)
    // The seconds are total seconds minus the whole minutes: 125000 ms gives 2 minutes and 125 -
    // 120 = 5 seconds. Minutes do not wrap at 60, so 61 minutes stays 61.
    return context.getString(R.string.gps_speech_time, minutes, TimeUnit.MILLISECONDS.toSeconds(elapsed) - 60 * minutes)
}

/** Distance given in metres, spoken in kilometres or miles. */
fun formatDistance(context: Context, measurementSystem: MeasurementSystemTypes, distance: Double): String =
    if (measurementSystem == MeasurementSystemTypes.Metric) context.getString(R.string.gps_speech_distance_km, distance / 1000)
    else context.getString(R.string.gps_speech_distance_miles, distance.toMiles())

/** Pace given in minutes per kilometre or per mile. */
fun formatPace(context: Context, measurementSystem: MeasurementSystemTypes, pace: Double): String {
    // The pace is rounded to whole seconds and then split: 5.25 min/km gives 315 s, spoken as 5
    // minutes and 15 seconds.
    val seconds = (pace * 60).roundToLong()
    val text = if (measurementSystem == MeasurementSystemTypes.Metric) R.string.gps_speech_pace_km else R.string.gps_speech_pace_miles
    return context.getString(text, seconds / 60, seconds % 60)
}

fun formatCalories(context: Context, calories: Int): String = context.getString(R.string.gps_speech_calories, calories)

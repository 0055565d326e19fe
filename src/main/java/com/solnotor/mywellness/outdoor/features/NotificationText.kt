package com.solnotor.mywellness.outdoor.features

import android.content.Context
import com.solnotor.mywellness.outdoor.features.shared.TimeFormat
import com.solnotor.mywellness.sdk.android.common.model.MeasurementSystemTypes
import com.solnotor.tgapp.R
import entities.GpsPoint
import units.toMiles
import java.util.concurrent.TimeUnit

/** The voice feedback switch of the settings, and the stats text of the outdoor notification. */
object NotificationText {

    /** The master audio switch; on until the user turns it off, as the settings screen shows it. */
    fun isEnabled(context: Context) =
        context.getSharedPreferences("audio_settings", Context.MODE_PRIVATE).getBoolean("GENERAL_AUDIO_SETTING", true)

    /** Time, distance and calories, and the distance of the next spoken announcement. */
    fun format(context: Context, point: GpsPoint, measurementSystem: MeasurementSystemTypes, announcementCount: Int): String {
        val elapsed = point.elapsedTime()
        val time = "%s:%s:%s".format(
            TimeFormat.pad(TimeUnit.MILLISECONDS.toHours(elapsed)),
            TimeFormat.pad(TimeUnit.MILLISECONDS.toMinutes(elapsed) % 60),
            TimeFormat.pad(TimeUnit.MILLISECONDS.toSeconds(elapsed) % 60),
        )
        val metric = measurementSystem == MeasurementSystemTypes.Metric
        val unit = context.getString(if (metric) R.string.gps_common_km else R.string.gps_common_miles)
        val distance = if (metric) point.distance() / 1000 else point.distance().toMiles()
        return context.getString(R.string.gps_notification_stats, time, distance, unit, point.calories().toInt(), announcementCount, unit)
    }
}

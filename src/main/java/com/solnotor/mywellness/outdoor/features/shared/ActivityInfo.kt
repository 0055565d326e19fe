/*
 * Defines the fixed set of activity statistics shown to the user, each pairing a label per
 * measurement system with a function that formats one number as text. A caller picks an entry,
 * reads its label for the active system and calls value with that system, an optional
 * ActivitySummary and an optional heart rate. A null summary formats as zero rather than failing.
 */
package com.solnotor.mywellness.outdoor.features.shared

import com.solnotor.mywellness.outdoor.core.data.local.model.ActivitySummary
import com.solnotor.mywellness.sdk.android.common.model.MeasurementSystemTypes
import com.solnotor.mywellness.sdk.android.common.model.MeasurementSystemTypes.Metric
import com.solnotor.mywellness.sdk.android.common.model.MeasurementSystemTypes.UsStandard
import units.conversion.UnitConverter
import java.util.concurrent.TimeUnit

/**
 * In every value lambda that branches on the system, any system other than Metric takes the US
 * branch, while label only maps Metric and UsStandard.
 */
enum class ActivityInfo(
    val label: Map<MeasurementSystemTypes, String>,
    val value: (
        measurement: MeasurementSystemTypes,
        summary: ActivitySummary?,
        bpm: Int?
    ) -> String
) {
    /**
     * The distance is taken as metres, so 12345 gives "12.3"; the decimal separator follows the
     * default locale.
     */
    KM(
        label = mapOf(
            Pair(Metric, "KM"),
            Pair(UsStandard, "MILES")
        ),
        value = { measurement, summary, _ ->
            if (Metric == measurement) "%.1f".format((summary?.distance() ?: 0.0) / 1000)
            else "%.1f".format(UnitConverter.metersToMiles(summary?.distance() ?: 0.0))
        }
    ),
    /**
     * The pace in minutes is turned into whole milliseconds and split into minutes plus leftover
     * seconds, so 5.5 min/km gives 330000 ms, then 5 minutes and 330 - 300 = 30 seconds, before
     * padding.
     */
    PACE(
        label = mapOf(
            Pair(Metric, "PACES"),
            Pair(UsStandard, "PACES")
        ),
        value = { measurement, summary, _ ->

            val speed = UnitConverter.toKmPerHour(summary?.speed() ?: 0.0)

            // pace in minutes per unit of distance, converted to milliseconds
            val minutes = TimeUnit.MILLISECONDS.toMinutes(
                (if (Metric == measurement) UnitConverter.toPace(speed) * 60 * 1000
                else UnitConverter.toMilePace(UnitConverter.toPace(speed)) * 60 * 1000).toLong()
            )
            val seconds = TimeUnit.MILLISECONDS.toSeconds(
                (if (Metric == measurement) UnitConverter.toPace(speed) * 60 * 1000
                else UnitConverter.toMilePace(UnitConverter.toPace(speed)) * 60 * 1000).toLong()
            ) - (60 * minutes)
            "%s:%s".format(TimeFormat.pad(minutes), TimeFormat.pad(seconds))
        }
    ),
    /**
     * Double.toString is used without rounding, so 10 km/h yields "10.0".
     */
    AVG_KM_H(
        label = mapOf(
            Pair(Metric, "AVG KM/H"),
            Pair(UsStandard, "AVG MILES/H")
        ),
        value = { measurement, summary, _ ->
            val metricVal = UnitConverter.toKmPerHour(summary?.speed() ?: 0.0)
            if (Metric == measurement) metricVal.toString()
            // km/h to miles/h
            else ((metricVal * 0.621371).toString())
        }
    ),
    /**
     * Only the bpm argument is read, and a missing reading shows as "-".
     */
    BPM(
        label = mapOf(
            Pair(Metric, "BPM"),
            Pair(UsStandard, "BPM")
        ),
        value = { _, _, bpm -> bpm?.toString() ?: "-" }
    ),
    /**
     * The count is rounded to a whole number, so 12.6 gives "13".
     */
    MOVES(
        label = mapOf(
            Pair(Metric, "MOVES"),
            Pair(UsStandard, "MOVES")
        ),
        value = { _, summary, _ ->
            "%.0f".format(summary?.moves() ?: 0.0)
        }
    ),
    /**
     * Calories are rounded to a whole number, as for MOVES.
     */
    K_CAL(
        label = mapOf(
            Pair(Metric, "KCAL"),
            Pair(UsStandard, "KCAL")
        ),
        value = { _, summary, _ ->
            "%.0f".format(summary?.calories() ?: 0.0)
        }
    ),
    /**
     * In US units 100 m becomes 100 / 0.3048 = 328.08, shown as "328".
     */
    M_GAINED(
        label = mapOf(
            Pair(Metric, "M GAINED"),
            Pair(UsStandard, "FT GAINED")
        ),
        value = { measurement, summary, _ ->
            if (Metric == measurement) "%.0f".format(summary?.elevationGain() ?: 0.0)
            // metres to feet
            else "%.0f".format((summary?.elevationGain() ?: 0.0) / 0.3048)
        }
    ),
    /**
     * Minutes are not wrapped into hours, so 3725000 ms splits into 62 minutes and 3725 - 3720 = 5
     * seconds before padding.
     */
    TIME(
        label = mapOf(
            Pair(Metric, "TIME"),
            Pair(UsStandard, "TIME")
        ),
        value = { _, summary, _ ->
            val minutes = TimeUnit.MILLISECONDS.toMinutes(
                summary?.duration() ?: 0L
            )
            "%s:%s".format(
                TimeFormat.pad(minutes),
                TimeFormat.pad(
                    TimeUnit.MILLISECONDS.toSeconds(summary?.duration() ?: 0L) - (60 * minutes)
                )
            )
        }
    )
}

/*
 * Holds the four GPS outdoor activities as constant data with no behaviour of their own. Each
 * entry carries a string resource for its label, a fixed ID string, a map from GoalTypes to the
 * ordered ActivityInfo metrics shown for that goal, and a drawable icon. WALKING has no MOVES key,
 * so looking up that goal returns null for it, while the other three entries cover all five goals.
 * In every entry, FREE repeats UNDEFINED and DISTANCE repeats DURATION.
 */
package com.solnotor.mywellness.outdoor.core.data.local.model

import androidx.annotation.DrawableRes
import com.solnotor.mywellness.outdoor.features.shared.ActivityInfo
import com.solnotor.mywellness.outdoor.features.shared.views.GoalTypes
import com.solnotor.tgapp.R

/**
 * label holds a string resource ID, although only icon carries a resource annotation. activityId
 * is kept exactly as written: HIKING's ID is lower-case and the others are upper-case. In each
 * entry's DURATION and DISTANCE lists, TIME is inserted second and the metric that was second in
 * the UNDEFINED list moves to fourth place.
 */
enum class GpsActivityType(
    val label: Int,
    val activityId: String,
    val info: Map<GoalTypes, List<ActivityInfo>>,
    @DrawableRes val icon: Int
) {
    /**
     * Walking shows PACE where the other entries show speed or elevation. Its UNDEFINED and FREE
     * lists have five metrics, and its DISTANCE and DURATION lists have six.
     */
    WALKING(
        R.string.gps_activity_walk,
        "348CB7E3-F284-4FA7-8D8B-F9BA69A4D5E2",
        mapOf(
            GoalTypes.UNDEFINED to listOf(
                ActivityInfo.KM,
                ActivityInfo.PACE,
                ActivityInfo.BPM,
                ActivityInfo.MOVES,
                ActivityInfo.K_CAL
            ),
            GoalTypes.FREE to listOf(
                ActivityInfo.KM,
                ActivityInfo.PACE,
                ActivityInfo.BPM,
                ActivityInfo.MOVES,
                ActivityInfo.K_CAL
            ),
            GoalTypes.DISTANCE to listOf(
                ActivityInfo.KM,
                ActivityInfo.TIME,
                ActivityInfo.BPM,
                ActivityInfo.PACE,
                ActivityInfo.MOVES,
                ActivityInfo.K_CAL
            ),
            GoalTypes.DURATION to listOf(
                ActivityInfo.KM,
                ActivityInfo.TIME,
                ActivityInfo.BPM,
                ActivityInfo.PACE,
                ActivityInfo.MOVES,
                ActivityInfo.K_CAL
            )
        ),
        R.drawable.ic_gps_walking
    ),
    /**
     * Hiking puts M_GAINED where other activities show speed, but its MOVES goal replaces it with
     * AVG_KM_H in fourth place.
     */
    HIKING(
        R.string.gps_activity_hike,
        "cc47f9a8-35e5-40f6-9e59-e73f1ecc8648",
        mapOf(
            GoalTypes.UNDEFINED to listOf(
                ActivityInfo.KM,
                ActivityInfo.M_GAINED,
                ActivityInfo.BPM,
                ActivityInfo.MOVES,
                ActivityInfo.K_CAL
            ),
            GoalTypes.FREE to listOf(
                ActivityInfo.KM,
                ActivityInfo.M_GAINED,
                ActivityInfo.BPM,
                ActivityInfo.MOVES,
                ActivityInfo.K_CAL
            ),
            GoalTypes.DURATION to listOf(
                ActivityInfo.KM,
                ActivityInfo.TIME,
                ActivityInfo.BPM,
                ActivityInfo.M_GAINED,
                ActivityInfo.MOVES,
                ActivityInfo.K_CAL
            ),
            GoalTypes.DISTANCE to listOf(
                ActivityInfo.KM,
                ActivityInfo.TIME,
                ActivityInfo.BPM,
                ActivityInfo.M_GAINED,
                ActivityInfo.MOVES,
                ActivityInfo.K_CAL
            ),
            GoalTypes.MOVES to listOf(
                ActivityInfo.KM,
                ActivityInfo.TIME,
                ActivityInfo.BPM,
                ActivityInfo.AVG_KM_H,
                ActivityInfo.MOVES,
                ActivityInfo.K_CAL
            )
        ),
        R.drawable.ic_gps_hiking
    ),
    /**
     * Running matches CYCLING for every goal except MOVES, where M_GAINED takes the fourth place
     * instead of AVG_KM_H.
     */
    RUNNING(
        R.string.gps_activity_run,
        "8C9FA469-3471-453E-AD1D-9FF0F4436610",
        mapOf(
            GoalTypes.UNDEFINED to listOf(
                ActivityInfo.KM,
                ActivityInfo.AVG_KM_H,
                ActivityInfo.BPM,
                ActivityInfo.MOVES,
                ActivityInfo.K_CAL
            ),
            GoalTypes.FREE to listOf(
                ActivityInfo.KM,
                ActivityInfo.AVG_KM_H,
                ActivityInfo.BPM,
                ActivityInfo.MOVES,
                ActivityInfo.K_CAL
            ),
            GoalTypes.DURATION to listOf(
                ActivityInfo.KM,
                ActivityInfo.TIME,
                ActivityInfo.BPM,
                ActivityInfo.AVG_KM_H,
                ActivityInfo.MOVES,
                ActivityInfo.K_CAL
            ),
            GoalTypes.DISTANCE to listOf(
                ActivityInfo.KM,
                ActivityInfo.TIME,
                ActivityInfo.BPM,
                ActivityInfo.AVG_KM_H,
                ActivityInfo.MOVES,
                ActivityInfo.K_CAL
            ),
            GoalTypes.MOVES to listOf(
                ActivityInfo.KM,
                ActivityInfo.TIME,
                ActivityInfo.BPM,
                ActivityInfo.M_GAINED,
                ActivityInfo.MOVES,
                ActivityInfo.K_CAL
            )
        ),
        R.drawable.ic_gps_running
    ),
    /**
     * Cycling is the only entry whose MOVES list equals its DURATION and DISTANCE lists, and every
     * one of its lists includes AVG_KM_H.
     */
    CYCLING(
        R.string.gps_activity_ride,
        "863628B0-5454-4E57-95EF-BA635556D4A2",
        mapOf(
            GoalTypes.UNDEFINED to listOf(
                ActivityInfo.KM,
                ActivityInfo.AVG_KM_H,
                ActivityInfo.BPM,
                ActivityInfo.MOVES,
                ActivityInfo.K_CAL
            ),
            GoalTypes.FREE to listOf(
                ActivityInfo.KM,
                ActivityInfo.AVG_KM_H,
                ActivityInfo.BPM,
                ActivityInfo.MOVES,
                ActivityInfo.K_CAL
            ),
            GoalTypes.DURATION to listOf(
                ActivityInfo.KM,
                ActivityInfo.TIME,
                ActivityInfo.BPM,
                ActivityInfo.AVG_KM_H,
                ActivityInfo.MOVES,
                ActivityInfo.K_CAL
            ),
            GoalTypes.DISTANCE to listOf(
                ActivityInfo.KM,
                ActivityInfo.TIME,
                ActivityInfo.BPM,
                ActivityInfo.AVG_KM_H,
                ActivityInfo.MOVES,
                ActivityInfo.K_CAL
            ),
            GoalTypes.MOVES to listOf(
                ActivityInfo.KM,
                ActivityInfo.TIME,
                ActivityInfo.BPM,
                ActivityInfo.AVG_KM_H,
                ActivityInfo.MOVES,
                ActivityInfo.K_CAL
            )
        ),
        R.drawable.ic_gps_bike
    );
}

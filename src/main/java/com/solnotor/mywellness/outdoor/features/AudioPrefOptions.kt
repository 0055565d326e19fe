/*
 * Lists the audio preference options, each pairing an icon and a label resource with a key string.
 */
package com.solnotor.mywellness.outdoor.features

import com.solnotor.tgapp.R

enum class AudioPrefOptions(
    val icon: Int,
    val label: Int,
    val sharedPrefKey: String,
) {
    TIME(
        icon = R.drawable.time,
        label = R.string.gps_common_time,
        sharedPrefKey = "TIME"
    ),
    DISTANCE(
        icon = R.drawable.distance,
        label = R.string.gps_goal_distance,
        sharedPrefKey = "DISTANCE"
    ),
    /**
     * This entry's key is "PACE", not its enum name, so it is the only one whose sharedPrefKey
     * differs from name().
     */
    PACE_LAST_KM(
        icon = R.drawable.pace,
        label = R.string.gps_settings_audio_pace,
        sharedPrefKey = "PACE"
    ),
    CALORIES(
        icon = R.drawable.kcal,
        label = R.string.gps_settings_audio_calories,
        sharedPrefKey = "CALORIES"
    )
}

/*
 * Lists the activity states, each tied to a drawable: pause while STARTED, play when ENDED or
 * PAUSED.
 */
package com.solnotor.mywellness.outdoor.core.data.local.model

import androidx.annotation.DrawableRes
import com.solnotor.tgapp.R

enum class GpsActivityStatus(
    @DrawableRes val icon: Int,
) {
    ENDED(icon = R.drawable.icon_play),
    STARTED(icon = R.drawable.icon_pause),
    PAUSED(icon = R.drawable.icon_play)
}

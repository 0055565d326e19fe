/*
 * A yellow rounded image button whose icon follows the current GpsActivityStatus. toggle moves
 * STARTED to PAUSED, and PAUSED or ENDED to STARTED. setGpsActivityStatus sets any status. Both
 * update the icon and then call the status listener.
 */
package com.solnotor.mywellness.outdoor.features.shared.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat.getDrawable
import com.solnotor.mywellness.outdoor.core.data.local.model.GpsActivityStatus
import com.solnotor.tgapp.R
import units.dpToPx

class PlayBtnView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
) : AppCompatImageButton(context, attrs, defStyle) {

    /**
     * Assigning this directly changes neither the icon nor the listener; only the two methods
     * below do that.
     */
    var status: GpsActivityStatus = GpsActivityStatus.ENDED

    private var statusListener: ((GpsActivityStatus) -> Unit) = NoOpStatusListener

    init {
        background = getDrawable(context, R.drawable.btn_rounded_yellow)
        val padding = 35.dpToPx()
        setPadding(padding, padding, padding, padding)
        setImageDrawable(getDrawable(context, status.icon))
    }

    /**
     * Unlike toggle, this can set ENDED. It tells the listener even when the status does not
     * change.
     */
    fun setGpsActivityStatus(newStatus: GpsActivityStatus) {
        status = newStatus
        setImageDrawable(getDrawable(context, status.icon))
        statusListener(status)
    }

    fun setOnStatusChange(listener: ((GpsActivityStatus) -> Unit)) {
        statusListener = listener
    }

    fun toggle() {
        // The when is used as a value, so it must cover every GpsActivityStatus; a new enum value
        // will not compile until it is handled here.
        status = when (status) {
            GpsActivityStatus.STARTED -> GpsActivityStatus.PAUSED
            GpsActivityStatus.PAUSED -> GpsActivityStatus.STARTED
            GpsActivityStatus.ENDED -> GpsActivityStatus.STARTED
        }
        setImageDrawable(getDrawable(context, status.icon))
        statusListener(status)
    }

    private object NoOpStatusListener : (GpsActivityStatus) -> Unit {
        override fun invoke(status: GpsActivityStatus) {}
    }

}

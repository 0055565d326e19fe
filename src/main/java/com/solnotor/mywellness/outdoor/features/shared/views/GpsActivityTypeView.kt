/*
 * Shows a row of four equal-width icon buttons for picking the GPS activity type. The chosen type
 * is kept in selectedGpsActivityType. A button click or a call to setGpsActivityType changes it
 * and then retints all four icons, so the chosen one is white and the rest use white_30. Only
 * clicks call the listener; setting the type in code does not.
 */
package com.solnotor.mywellness.outdoor.features.shared.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.core.content.ContextCompat.getDrawable
import com.solnotor.mywellness.outdoor.core.data.local.model.GpsActivityType
import com.solnotor.tgapp.R
import units.dpToPx

class GpsActivityTypeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
) : LinearLayout(context, attrs, defStyle) {

    // Declared before the buttons: their initial tint depends on the selection
    var selectedGpsActivityType: GpsActivityType = GpsActivityType.WALKING
        private set

    /**
     * Buttons are built during construction, so at first WALKING is white and the other three are
     * dimmed.
     */
    private val walkingButton = createButton(GpsActivityType.WALKING)
    private val hikingButton = createButton(GpsActivityType.HIKING)
    private val runningButton = createButton(GpsActivityType.RUNNING)
    private val cyclingButton = createButton(GpsActivityType.CYCLING)
    /**
     * The listener defaults to a no-op, so onButtonClick can call it without a null check before
     * setListener is used.
     */
    private var listener: ((GpsActivityType) -> Unit) = NoOpActivityTypeListener

    init {
        // Sets the bar to full width and a fixed height of 54 dp.
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 54.dpToPx())
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        background = getDrawable(context, R.drawable.bg_black_rounded)
        // Each child gets width 0 and weight 1, so the row's width is split into four equal parts.
        // The same params object is passed to all four addView calls.
        val layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT).apply {
            weight = 1f
        }
        addView(walkingButton, layoutParams)
        addView(hikingButton, layoutParams)
        addView(runningButton, layoutParams)
        addView(cyclingButton, layoutParams)
    }

    fun setListener(newListener: ((GpsActivityType) -> Unit)) {
        listener = newListener
    }

    /**
     * Only updates the selection and the tints; the listener is not told.
     */
    fun setGpsActivityType(type: GpsActivityType) {
        selectedGpsActivityType = type
        updateTint(walkingButton, GpsActivityType.WALKING)
        updateTint(hikingButton, GpsActivityType.HIKING)
        updateTint(runningButton, GpsActivityType.RUNNING)
        updateTint(cyclingButton, GpsActivityType.CYCLING)
    }

    /**
     * The drawable's own tint is changed, not the button's.
     */
    private fun updateTint(button: ImageButton, activityType: GpsActivityType) {
        button.drawable.setTint(
            if (activityType == selectedGpsActivityType) ContextCompat.getColor(
                context,
                android.R.color.white
            ) else ContextCompat.getColor(context, R.color.white_30)
        )
    }

    /**
     * The icon's bounds are shifted right by the padding dimension. For example, a padding of 8
     * and a size of 24 give bounds (8, 0, 32, 24). The icon is tinted straight away from the
     * current selection.
     */
    private fun createButton(activityType: GpsActivityType): ImageButton {
        return ImageButton(context).apply {
            setImageDrawable(getDrawable(context, activityType.icon)?.apply {
                val padding = resources.getDimensionPixelSize(R.dimen.icon_button_padding)
                val iconSize = resources.getDimensionPixelSize(R.dimen.icon_button_size)
                setBounds(padding, 0, iconSize + padding, iconSize)
            })
            setOnClickListener { onButtonClick(activityType) }
            updateTint(this, activityType)
            setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent))
        }
    }

    /**
     * The listener runs after the selection changes but before the retint. Code inside it already
     * reads the new type, while the icons still show the old tints.
     */
    private fun onButtonClick(clickedActivityType: GpsActivityType) {
        selectedGpsActivityType = clickedActivityType
        listener(clickedActivityType)
        updateTint(walkingButton, GpsActivityType.WALKING)
        updateTint(hikingButton, GpsActivityType.HIKING)
        updateTint(runningButton, GpsActivityType.RUNNING)
        updateTint(cyclingButton, GpsActivityType.CYCLING)
    }

    private object NoOpActivityTypeListener : (GpsActivityType) -> Unit {
        override fun invoke(type: GpsActivityType) {}
    }

}

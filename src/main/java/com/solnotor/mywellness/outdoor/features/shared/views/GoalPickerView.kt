/*
 * Shows a horizontal picker that switches the same LinearLayout between two layouts. One is an
 * expanded row of four equal-width goal buttons; the other is a collapsed, centred single button
 * with the chosen type's label and a down arrow. The four goal buttons are built once and
 * re-attached on each expand, while the collapsed button is rebuilt on each collapse. Tapping a
 * goal button records it in selectedType, collapses the picker and then calls the registered
 * listener; tapping the collapsed button expands the row again. The view starts collapsed on
 * GoalTypes.UNDEFINED, and a LayoutTransition animates the size change between the two layouts.
 */
package com.solnotor.mywellness.outdoor.features.shared.views

import android.animation.LayoutTransition
import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import units.dpToPx
import com.solnotor.tgapp.R

/**
 * Row of goal type buttons.
 * When a button is selected, it collapses to a button with the goal type.
 * When it collapses to a button it goes into the center of the picker with
 * the picker resized to wrap its content. Tapping that button shows all the
 * goal type buttons again.
 */
class GoalPickerView @JvmOverloads constructor(
    context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attributeSet, defStyleAttr) {

    /**
     * Stays UNDEFINED until a goal button is tapped, and expanding the row again does not reset
     * it.
     */
    private var selectedType = GoalTypes.UNDEFINED
    private val freeButton = createButton(GoalTypes.FREE)
    private val distanceButton = createButton(GoalTypes.DISTANCE)
    private val durationButton = createButton(GoalTypes.DURATION)
    private val movesButton = createButton(GoalTypes.MOVES)
    /**
     * One LayoutParams instance with zero width and weight 1 is shared by all four buttons, so
     * each button gets a quarter of the row width.
     */
    private val buttonParams by lazy {
        LayoutParams(0, LayoutParams.MATCH_PARENT).apply {
            weight = 1f
        }
    }
    /**
     * The default does nothing, so a selection made before setOnTypeSelectedListener is called is
     * not reported to anyone.
     */
    private var onTypeSelected: (GoalTypes) -> Unit = {}

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        background = ContextCompat.getDrawable(context, R.drawable.bg_white_rounded)
        // These params are replaced straight away by the ones showSelected sets below.
        layoutParams = LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
        )
        // CHANGING animates the picker's own bounds when it switches between full width and wrap
        // content, and parents are not animated along with it.
        layoutTransition = LayoutTransition().apply {
            setAnimateParentHierarchy(false)
            enableTransitionType(LayoutTransition.CHANGING)
        }
        showSelected(selectedType)
    }

    private fun showButtons() {
        // The goal buttons are reused across expands, and Android refuses to add a child that
        // already has a parent, so the collapsed layout must be cleared first.
        removeAllViews()
        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT, 54.dpToPx()
        ).apply {
            setMargins(20.dpToPx(), 20.dpToPx(), 20.dpToPx(), 20.dpToPx())
        }
        addView(
            freeButton, buttonParams
        )
        addView(
            distanceButton, buttonParams
        )
        addView(
            durationButton, buttonParams
        )
        addView(
            movesButton, buttonParams
        )
    }

    private fun showSelected(goalType: GoalTypes) {
        removeAllViews()
        // setPadding inside this apply block resolves to the picker itself, since LayoutParams has
        // no such method, and gives 16dp of horizontal room around the collapsed button.
        layoutParams = LayoutParams(
            LayoutParams.WRAP_CONTENT, 54.dpToPx()
        ).apply {
            setPadding(16.dpToPx(), 0, 16.dpToPx(), 0)
            setMargins(20.dpToPx(), 20.dpToPx(), 20.dpToPx(), 20.dpToPx())
            gravity = Gravity.CENTER
        }
        addView(
            createSelectedButton(goalType), LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
            )
        )
    }

    fun getSelectedGoalType() = selectedType

    private fun createButton(goalType: GoalTypes): Button {
        return Button(context).apply {
            id = goalType.id
            setText(goalType.pickerLabel)
            setOnClickListener {
                // State is updated and the picker collapsed before the listener runs, so a
                // listener that calls getSelectedGoalType already sees the new type.
                selectedType = goalType
                showSelected(goalType)
                onTypeSelected(goalType)
            }
            typeface = ResourcesCompat.getFont(context, R.font.acumin_pro_semibold)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            setTextColor(ContextCompat.getColor(context, android.R.color.black))
            isAllCaps = false
            setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent))
        }
    }

    /**
     * A fresh button is built on every collapse and gets no id, unlike the goal buttons, which
     * take goalType.id.
     */
    private fun createSelectedButton(goalType: GoalTypes): Button {
        return Button(context).apply {
            setText(goalType.pickerLabel)
            setOnClickListener {
                showButtons()
            }
            typeface = ResourcesCompat.getFont(context, R.font.acumin_pro_semibold)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            setTextColor(ContextCompat.getColor(context, android.R.color.black))
            isAllCaps = false
            setCompoundDrawablesWithIntrinsicBounds(
                null,
                null,
                ContextCompat.getDrawable(context, R.drawable.arrow_bottom),
                null
            )
            compoundDrawablePadding = 8.dpToPx()
            setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent))
        }
    }

    fun setOnTypeSelectedListener(toInvoke: (GoalTypes) -> Unit) {
        onTypeSelected = toInvoke
    }
}

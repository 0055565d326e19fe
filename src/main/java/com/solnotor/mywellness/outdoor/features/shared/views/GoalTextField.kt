/*
 * Keeps a numeric goal value and renders it into the binding's valueLabel, formatted for the
 * current goal type, while the input field takes the user's typing. Setting goalType swaps which
 * of two text watchers listens to the input, one for durations and one for every other type, and
 * both watchers are given this view. Backspace is handled here on key-up. For durations it trims
 * the raw digits in insertedValue and turns them into minutes; for other types it trims a digit
 * from value, steered by the firstDecimal, userZero and hasDot flags. Every assignment to value
 * re-renders the label.
 */
package com.solnotor.mywellness.outdoor.features.shared.views

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import utils.NumberUtils
import com.solnotor.tgapp.R
import com.solnotor.tgapp.databinding.GoalTextFieldBinding
import java.util.concurrent.TimeUnit

/**
 * Numeric goal input that shows the entered value formatted for the selected goal type.
 */
class GoalTextField : LinearLayout {

    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet)

    constructor(
        context: Context,
        attributeSet: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attributeSet, defStyleAttr)

    /**
     * The initializer writes the backing field directly, so no display update runs before binding
     * is created further down.
     */
    var value: Double = 0.0
        set(value) {
            field = value
            updateDisplay(value)
        }

    /**
     * Stays null until it is set, and until then no watcher is attached to the input.
     */
    var goalType: GoalTypes? = null
        set(value) {
            // The previous type's watcher goes, so that only one reads the input.
            binding.input.removeTextChangedListener(if (field == GoalTypes.DURATION) durationTextWatcher else plainTextWatcher)
            field = value
            // The label is re-rendered because its formatting depends on the goal type.
            updateDisplay(this.value)
            // For an unchanged type this re-adds the watcher that was just removed, so it is never
            // attached twice.
            binding.input.addTextChangedListener(if (field == GoalTypes.DURATION) durationTextWatcher else plainTextWatcher)
        }


    /**
     * When set, a backspace only clears this flag and hasDot and re-renders the label, leaving
     * value unchanged.
     */
    var firstDecimal = false
    /**
     * While set, a backspace on a value with decimals only clears this flag, and updateDisplay
     * skips its dimmed-last-digit branch.
     */
    var userZero = false
    var hasDot = false

    private val plainTextWatcher = PlainTextWatcher(this)
    private val durationTextWatcher = DurationTextWatcher(this)

    /**
     * Raw digits typed for a duration, read as hours followed by two minute digits.
     */
    var insertedValue = 0

    val binding: GoalTextFieldBinding = GoalTextFieldBinding.inflate(
        LayoutInflater.from(context), this, true
    )

    init {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Only the key-up of DEL is handled here; the key-down and all other keys return false and
        // go to the EditText's own handling.
        binding.input.setOnKeyListener { view, keyCode, keyEvent ->
            when {
                keyEvent.keyCode == KeyEvent.KEYCODE_DEL && keyEvent.action == KeyEvent.ACTION_UP -> {
                    if (goalType == GoalTypes.DURATION) {
                        removeInsertedDigit()
                    } else {
                        removeDecimalDigit()
                    }
                }
                else -> false
            }
        }
    }

    private fun removeInsertedDigit(): Boolean {
        insertedValue = NumberUtils.dropLastDigit(insertedValue)
        updateDurationValue()
        return true
    }

    private fun removeDecimalDigit(): Boolean {
        if (firstDecimal) {
            firstDecimal = false
            hasDot = false
            updateDisplay(value)
        } else {
            // Splits value into its integer part and its decimal digits as an Int, so that one
            // digit can be trimmed from either part.
            var beforeDot = value.toInt()
            var decimalPart = NumberUtils.decimalPart(value)

            // A decimal digit is dropped unless userZero is set, in which case only that flag is
            // cleared; with no decimals, an integer digit is dropped instead.
            if (decimalPart != 0 && !userZero) {
                decimalPart = NumberUtils.dropLastDigit(decimalPart)
            } else if (decimalPart != 0 && userZero) {
                userZero = false
            } else {
                beforeDot = NumberUtils.dropLastDigit(beforeDot)
            }

            if (decimalPart == 0) {
                hasDot = false
            }
            // The two parts are joined as text, so 12 and 5 give 12.5, and the setter then
            // re-renders the label.
            value = "$beforeDot.$decimalPart".toDouble()
        }
        return true
    }

    internal fun updateDurationValue() {
        // The result is in minutes. When this branch takes 130, the string splits into hours 1 and
        // minutes 30, giving 60 + 30 = 90, while shorter input is taken as minutes directly.
        if (NumberUtils.digitCount(insertedValue) > 2) {
            // The last two digits are minutes, the rest are hours
            val hours = insertedValue.toString().substring(
                0, insertedValue.toString().lastIndex - 1
            )
            val minutes = insertedValue.toString().substring(insertedValue.toString().lastIndex - 1)
            value = (TimeUnit.HOURS.toMinutes(hours.toLong()) + minutes.toInt()).toDouble()
        } else {
            value = insertedValue.toDouble()
        }
    }

    // Empties the input without notifying the active text watcher
    internal fun clearInput() {
        binding.input.removeTextChangedListener(if (goalType == GoalTypes.DURATION) durationTextWatcher else plainTextWatcher)
        binding.input.setText("")
        binding.input.addTextChangedListener(if (goalType == GoalTypes.DURATION) durationTextWatcher else plainTextWatcher)
    }

    private fun updateDisplay(value: Double) {
        binding.valueLabel.text = when {
            // This branch formats the raw value with no goal-type text and no distance scaling,
            // and dims the last character with white_30.
            NumberUtils.wholeDigitCount(value) == 1 && NumberUtils.decimalPart(value) != 0 && !userZero -> {
                val formatted = NumberUtils.format(value)
                SpannableString(formatted).apply {
                    setSpan(
                        ForegroundColorSpan(ContextCompat.getColor(context, R.color.white_30)),
                        this.length - 1,
                        this.length,
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE
                    )
                }
            }

            else -> {
                val toDisplay = when (goalType) {
                    // Distance is multiplied by 1000 before formatting, so 5.0 is passed on as
                    // 5000.0.
                    GoalTypes.DISTANCE -> value * 1000
                    else -> value
                }
                // Falls back to NumberUtils.format when there is no goal type.
                goalType?.toDisplayText?.invoke(toDisplay) ?: NumberUtils.format(toDisplay)
            }
        }
    }
}

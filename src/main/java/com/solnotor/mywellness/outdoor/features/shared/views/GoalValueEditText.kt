package com.solnotor.mywellness.outdoor.features.shared.views

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import java.util.Locale
import kotlin.math.log10
import kotlin.math.pow

/**
 * Custom EditText for inputting workout goal values.
 * Handles formatting of numeric input based on the selected goal type.
 * 
 * @property goalType The current goal type affecting formatting
 * @property value The numeric value stored in this EditText
 * @constructor Creates a GoalValueEditText with the specified context and attributes
 */
class GoalValueEditText @JvmOverloads constructor(
    context: Context, attrs: AttributeSet?, defStyleAttr: Int = androidx.appcompat.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

    // Flag to prevent recursive text changed events
    private var ignoreTextChange = false

    // Keeps track of the last key pressed (for handling backspace)
    private var lastKeyCode: Int? = null

    /**
     * The current goal type.
     * When changed, updates the maximum digits and resets the value.
     */
    var goalType: GoalTypes? = null
        set(value) {
            // A null goal type falls back to 3 digits and a value of 0.0.
            maxDigit = value?.maxDigit ?: 3
            this.value = value?.defaultValue ?: 0.0

            field = value
        }

    // Maximum number of digits of the current goal type
    private var maxDigit: Int = 3

    /**
     * The numeric value stored in this EditText.
     * Setting a new value automatically updates the text display.
     */
    var value: Double = 0.0
        set(value) {
            field = value

            // Every assignment rewrites the text, including the one made while typing. For
            // example, typing 7.5 becomes "7.50".
            refreshText()
        }

    // Counter used when removing digits on backspace
    private var deleteCount = 0

    /**
     * Counts the number of digits in an integer.
     */
    private fun countDigits(i: Int) =
        if (i == 0) 1 else 1 + log10(Math.abs(i.toDouble())).toInt()

    /**
     * Checks if a double has a fractional part.
     */
    private fun hasFraction(value: Double) = !((value % 1) == 0.0)

    /**
     * Updates the text display based on the current value.
     * Shows decimal fractions when needed.
     */
    private fun refreshText() {
        // For example, 2.5 shows as "2.50" and 5000.0 as "5000", with a dot in every locale so
        // that onTextChanged can read it back.
        val format = if (hasFraction(value)) "%.2f" else "%.0f"

        setText(String.format(Locale.US, format, value))
    }

    /**
     * Calculates the remainder of num divided by div, using a truncated quotient.
     */
    private fun remainder(num: Double, div: Double): Double {
        // Truncating toward zero, remainder(123.45, 10.0) is 123.45 - 120 = 3.45.
        return num - (div * (num / div).toInt())
    }

    /**
     * Captures key events to handle special operations like backspace.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Recorded so the next text change can tell a backspace from typing.
        lastKeyCode = keyCode

        return super.onKeyDown(keyCode, event)
    }

    /**
     * Handles text changes in the EditText.
     * Implements special behaviors for decimal points and backspace.
     */
    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {

        if (text.isNullOrBlank()) {
            return
        }

        // The text is parsed before the programmatic-change check. "5." parses as 5.0; text that
        // is no number yet, such as a lone dot, is left as typed.
        val newValue = text.toString().toDoubleOrNull() ?: return

        // Skip processing if this is a programmatic text change
        if (ignoreTextChange) {
            // The flag is one-shot and is consumed by the first non-blank change after setText.
            ignoreTextChange = false
            return
        }

        // Allow decimal point input without immediately processing
        if (text[text.length - 1] == '.') {
            // Re-setting the same text moves the cursor to the end and leaves the stored value
            // unchanged until a digit follows.
            setText(text)

            return
        }

        // Prevent input of more integer digits than the goal type takes
        if (countDigits(newValue.toInt()) > maxDigit) {
            // Only the integer part counts, so with 2 digits 123.4 has 3 and the text reverts to
            // the stored value.
            refreshText()

            return
        }

        // Handle backspace key
        if (lastKeyCode == KeyEvent.KEYCODE_DEL) {
            lastKeyCode = null

            // Only applies when the value has a fractional part
            if (hasFraction(newValue)) {
                deleteCount += 1

                if (deleteCount == 0 && value > 0) {
                    deleteCount = log10(value).toInt()
                } else {
                    // This clears the part of the value below 10^(deleteCount-2): the first
                    // backspace turns 12.34 into 12.3, the next one into 12.
                    value -= remainder(value, 10.0.pow((deleteCount - 2.0)))
                }

                // The edited text is discarded and rebuilt from the stored value.
                refreshText()

                return
            }
        }

        // Update the value for normal typing, after which backspaces count from the start again
        deleteCount = 0
        value = newValue

        super.onTextChanged(text, start, lengthBefore, lengthAfter)
    }

    /**
     * Updates the text and positions cursor at the end.
     */
    override fun setText(text: CharSequence?, type: TextView.BufferType?) {
        // Set before super.setText, which notifies onTextChanged at once.
        ignoreTextChange = true

        super.setText(text, type)

        setSelection(text?.length ?: 0)
    }

}

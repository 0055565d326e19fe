package com.solnotor.mywellness.outdoor.features.shared.views

import android.text.Editable
import android.text.TextWatcher

/**
 * Takes each typed character of a number goal into the field's value (whole digits up to the goal
 * type's maxDigit, then one decimal after a dot) and empties the input.
 */
class PlainTextWatcher(private val field: GoalTextField) : TextWatcher {
    override fun afterTextChanged(text: Editable?) {
        val typed = text?.lastOrNull() ?: return
        with(field) {
            when {
                typed == '.' -> if (!hasDot) {
                    hasDot = true
                    firstDecimal = true
                }
                !typed.isDigit() -> Unit
                firstDecimal -> {
                    firstDecimal = false
                    userZero = typed == '0'
                    value = value.toInt() + typed.digitToInt() / 10.0
                }
                hasDot -> Unit
                (value.toInt() * 10).toString().length <= (goalType?.maxDigit ?: 3) -> value = value.toInt() * 10.0 + typed.digitToInt()
            }
            clearInput()
        }
    }

    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}
}

/** Takes each typed digit of a duration goal: the digits read as hours and minutes (hhmm). */
class DurationTextWatcher(private val field: GoalTextField) : TextWatcher {
    override fun afterTextChanged(text: Editable?) {
        val typed = text?.lastOrNull() ?: return
        with(field) {
            if (typed.isDigit() && insertedValue.toString().length < (goalType?.maxDigit ?: 4)) {
                insertedValue = insertedValue * 10 + typed.digitToInt()
                updateDurationValue()
            }
            clearInput()
        }
    }

    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}
}

/*
 * Returns true when a non-null button layout has visible buttons or when c_2.c accepts its
 * checkBoxPrompt.
 */
package dialogbutton

import com.afollestad.materialdialogs.internal.button.DialogActionButtonLayout
import n9.c_2

fun hasButtonsOrPrompt(buttonLayout: DialogActionButtonLayout?): Boolean {
    if (buttonLayout == null) return false
    return !buttonLayout.visibleButtons.isEmpty() || c_2.c(buttonLayout.checkBoxPrompt)
}

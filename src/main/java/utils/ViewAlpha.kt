package utils

import android.view.View

/** Enables the view, or disables and dims it. */
fun View.setAlphaEnabled(enabled: Boolean) {
    alpha = if (enabled) 1f else 0.3f
    isEnabled = enabled
}

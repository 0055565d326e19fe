package units

import android.content.res.Resources

/** Density-independent pixels to pixels. */
fun Int.dpToPx() = (this * Resources.getSystem().displayMetrics.density).toInt()

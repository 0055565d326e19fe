/*
 * Provides a log tag prefixed through WorkManager's Logger helper.
 */
package app.tracking.constraints

import androidx.work.Logger

object ConstraintTrackerTag {
    val tag = Logger.tagWithPrefix("ConstraintTracker")
}

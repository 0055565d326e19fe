/*
 * Holds a WorkManager-prefixed log tag, built on first access.
 */
package app.tracking.constraints

import androidx.work.Logger

object StorageNotLowTag {
    val tag = Logger.tagWithPrefix("StorageNotLowTracker")
}

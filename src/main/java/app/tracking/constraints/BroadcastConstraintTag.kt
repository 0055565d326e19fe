/*
 * Exposes a single WorkManager-prefixed log tag as a shared object.
 */
package app.tracking.constraints

import androidx.work.Logger

object BroadcastConstraintTag {
    val tag = Logger.tagWithPrefix("BrdcstRcvrCnstrntTrckr")
}

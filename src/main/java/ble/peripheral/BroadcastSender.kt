/*
 * Broadcasts an intent that requires the permission found by findBroadcastPermission.
 */
package ble.peripheral

import android.content.Context
import android.content.Intent

object BroadcastSender {

    fun send(context: Context, intent: Intent) {
        context.sendBroadcast(intent, context.findBroadcastPermission())
    }
}

/*
 * Streams phone call-state changes to the Dart side as PhoneCallEvent maps. From API 31, onListen
 * keeps the sink and registers a TelephonyCallback, first requesting READ_PHONE_STATE when it is
 * missing. Below API 31 it registers a PhoneStateListener for call-state changes instead. onCancel
 * unregisters whichever was registered and clears all three mutable fields.
 */
package app.channels

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.example.technogymapp.flutter_channels.PhoneEventType
import io.flutter.plugin.common.EventChannel

class PhoneCallStreamHandler(
    private val fragmentActivity: FragmentActivity,
    private val context: Context
) : EventChannel.StreamHandler {
    private val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    private var eventSink: EventChannel.EventSink? = null
    /**
     * At most one of callStateCallback and legacyListener is set, chosen by the SDK check in
     * onListen.
     */
    private var callStateCallback: TelephonyCallback? = null
    private var legacyListener: PhoneStateListener? = null

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        // A null sink returns before any field or registration changes.
        if (events == null) {
            return
        }

        eventSink = events

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!hasPhonePermission()) {
                // Without the permission, registration waits for the user's answer. A denial
                // registers nothing, so the stream stays silent while the sink is still kept.
                fragmentActivity.activityResultRegistry.register(
                    "phoneState", ActivityResultContracts.RequestPermission()
                ) { granted ->
                    if (granted) {
                        registerCallStateListener()
                    }
                }.launch(Manifest.permission.READ_PHONE_STATE)
                return
            }

            registerCallStateListener()
        } else {
            // The legacy listener holds this events sink itself rather than reading the field, so
            // it keeps emitting until onCancel passes LISTEN_NONE.
            val listener = LegacyCallStateListener(events)
            legacyListener = listener
            telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE)
        }
    }

    override fun onCancel(arguments: Any?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            callStateCallback?.let { telephonyManager.unregisterTelephonyCallback(it) }
        } else {
            legacyListener?.let { telephonyManager.listen(it, PhoneStateListener.LISTEN_NONE) }
        }
        // Clearing after unregistering lets a later onListen start from empty fields, and
        // CallStateCallback's null-safe sink access then drops any late callback.
        callStateCallback = null
        legacyListener = null
        eventSink = null
    }

    private fun hasPhonePermission(): Boolean = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED

    @RequiresApi(Build.VERSION_CODES.S)
    private fun registerCallStateListener() {
        // The main executor delivers callbacks on the main thread, where Flutter expects EventSink
        // calls.
        val executor = ContextCompat.getMainExecutor(context)

        val callback = CallStateCallback()
        callStateCallback = callback
        telephonyManager.registerTelephonyCallback(executor, callback)
    }

    private class LegacyCallStateListener(
        private val eventSink: EventChannel.EventSink
    ) : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, phoneNumber: String?) {
            // Ringing maps to inbound, off-hook to connected and idle to disconnected; any other
            // state sends nothing.
            when (state) {
                TelephonyManager.CALL_STATE_RINGING -> {
                    eventSink.success(PhoneCallEvent(PhoneEventType.inbound).toMap())
                }
                TelephonyManager.CALL_STATE_OFFHOOK -> {
                    eventSink.success(PhoneCallEvent(PhoneEventType.connected).toMap())
                }
                TelephonyManager.CALL_STATE_IDLE -> {
                    eventSink.success(PhoneCallEvent(PhoneEventType.disconnected).toMap())
                }
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.S)
    private inner class CallStateCallback :
        TelephonyCallback(),
        TelephonyCallback.CallStateListener {
        override fun onCallStateChanged(state: Int) {
            // Same mapping as the legacy listener, but it reads the eventSink field, so events
            // stop once onCancel has nulled it.
            when (state) {
                TelephonyManager.CALL_STATE_RINGING -> {
                    eventSink?.success(PhoneCallEvent(PhoneEventType.inbound).toMap())
                }
                TelephonyManager.CALL_STATE_OFFHOOK -> {
                    eventSink?.success(PhoneCallEvent(PhoneEventType.connected).toMap())
                }
                TelephonyManager.CALL_STATE_IDLE -> {
                    eventSink?.success(PhoneCallEvent(PhoneEventType.disconnected).toMap())
                }
            }
        }
    }
}

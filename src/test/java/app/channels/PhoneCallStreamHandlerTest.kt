/*
 * Checks, from the Dart side, the stream of phone call states on the phone events channel: ringing
 * arrives as inbound, off-hook as connected and idle as disconnected. One test streams with the
 * permission granted and stops after the cancel. The other shows that listening without the
 * permission asks for READ_PHONE_STATE and streams once it is granted.
 */
package app.channels

import android.Manifest
import android.content.Context
import android.telephony.TelephonyManager
import com.example.technogymapp.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import testing.Dart
import testing.startMainActivity

@RunWith(RobolectricTestRunner::class)
class PhoneCallStreamHandlerTest {
    private val activity = startMainActivity()
    private val dart = Dart(activity.flutterEngine)
    private val telephony = shadowOf(activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
    private val channel = "com.solnotor.tgapp.channel/phone/events"

    private fun callState(state: Int) {
        // Idling the main looper delivers each state change before the next one is set.
        telephony.setCallState(state)
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun streamsCallStatesUntilCancelled() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val events = dart.listen(channel)

        callState(TelephonyManager.CALL_STATE_RINGING)
        callState(TelephonyManager.CALL_STATE_OFFHOOK)
        callState(TelephonyManager.CALL_STATE_IDLE)
        dart.cancel(channel)
        // This state is set after the cancel, so it must not reach the events.
        callState(TelephonyManager.CALL_STATE_RINGING)

        // The callback first reports the state at registration: idle.
        assertEquals(listOf("disconnected", "inbound", "connected", "disconnected"), events.map { (it as Map<*, *>)["type"] })
    }

    @Test
    fun asksForThePhonePermissionAndStreamsOnceGranted() {
        // Without the permission, listening asks for it first.
        val events = dart.listen(channel)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_PHONE_STATE), request.requestedPermissions.toList())

        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // 0 is the granted result code.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
        callState(TelephonyManager.CALL_STATE_RINGING)

        // Once granted, the stream starts with the idle state at registration and then reports the
        // ring.
        assertEquals(listOf("disconnected", "inbound"), events.map { (it as Map<*, *>)["type"] })
    }
}

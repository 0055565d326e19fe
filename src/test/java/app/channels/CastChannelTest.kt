/*
 * Calls the cast channel's mirror_settings method from the Dart side and checks which settings
 * screen gets started. A screen exists only once installScreen has registered an activity for its
 * intent. With none registered, the reply is false and a toast is shown.
 */
package app.channels

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import com.example.technogymapp.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import testing.Dart
import testing.startMainActivity

@RunWith(RobolectricTestRunner::class)
class CastChannelTest {
    private val activity = startMainActivity()
    private val dart = Dart(activity.flutterEngine)

    init {
        // Starting an activity that nothing resolves throws, as on a device.
        shadowOf(activity.application).checkActivities(true)
    }

    private fun installScreen(intent: Intent) {
        // Any package and class name will do, as long as the intent resolves.
        val info = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "settings"; name = "Screen" } }
        shadowOf(activity.packageManager).addResolveInfoForIntent(intent, info)
    }

    private fun mirrorSettings() = dart.invoke("com.solnotor.tgapp.channel/cast", "mirror_settings")

    @Test
    fun opensTheFirstMirroringScreenThatExistsInOrder() {
        installScreen(Intent("android.settings.CAST_SETTINGS"))
        assertEquals(true, mirrorSettings())
        assertEquals("android.settings.CAST_SETTINGS", shadowOf(activity).nextStartedActivity.action)

        // With both screens registered the second action is started, so the channel tries it
        // before the cast settings.
        installScreen(Intent("com.samsung.wfd.LAUNCH_WFD_PICKER_DLG"))
        assertEquals(true, mirrorSettings())
        assertEquals("com.samsung.wfd.LAUNCH_WFD_PICKER_DLG", shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun repliesFalseWithAToastWhenNoScreenExists() {
        // Each test builds its own activity, so no screen is registered here.
        assertEquals(false, mirrorSettings())
        assertEquals("Not supported yet", ShadowToast.getTextOfLatestToast())
    }
}

/*
 * Drives the platform-support plugin the way Dart does. Each call is a Pigeon message sent through
 * the engine of a Robolectric-started activity, and each answer is checked against what the call
 * changed: window attributes, the default locale, stored accounts, build properties or started
 * intents. JUnit builds a fresh instance for every test, so each test gets a fresh activity and
 * engine. Locale changes apply to the whole JVM, so the locale read at construction is put back
 * after each test.
 */
package app.platformsupport

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.WindowManager
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import testing.Dart
import testing.startMainActivity

@RunWith(RobolectricTestRunner::class)
class PlatformSupportPluginTest {
    /**
     * Read before any test changes it, so restoreLocale can undo Locale.setDefault, which is
     * process-wide.
     */
    private val defaultLocale = Locale.getDefault()
    private val activity = startMainActivity()
    private val dart = Dart(activity.flutterEngine)

    @After
    fun restoreLocale() = Locale.setDefault(defaultLocale)

    /**
     * A Pigeon reply is a list. Success is the one-element list of the result, and a void call
     * gives listOf(null). An error is the code, the message and the details.
     */
    private fun call(method: String, vararg arguments: Any?) =
        dart.send("dev.flutter.pigeon.app.platformsupport.PlatformSupportApi.$method", arguments.toList()) as List<*>

    @Test
    fun screenCallsApplyToTheActivityWindow() {
        // The Double 0.4 is stored as the float 0.4f in the window attributes. Reading it back
        // widens that float to a Double slightly off 0.4, hence the 1e-6 tolerance below.
        assertEquals(listOf(true), call("setScreenBrightness", 0.4))
        assertEquals(0.4f, activity.window.attributes.screenBrightness)
        assertEquals(0.4, call("getScreenBrightness")[0] as Double, 1e-6)

        // Turning the screen timer off keeps the screen on, which sets the flag; turning the timer
        // back on clears it.
        assertEquals(listOf(true), call("setScreenTimer", false))
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertEquals(listOf(true), call("setScreenTimer", true))
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    @Test
    fun localeRulesFollowTheLocale() {
        Locale.setDefault(Locale.US)
        // Days count from Monday as 1. The US week starts on Sunday and gives 7; the French week
        // starts on Monday and gives 1.
        assertEquals(listOf(7L), call("getFirstDayOfWeek2"))
        assertEquals(listOf("UsStandard"), call("getDefaultMeasurementSystem"))
        assertEquals(listOf("2nd"), call("formatOrdinal", 2L, "en"))

        Locale.setDefault(Locale.FRANCE)
        assertEquals(listOf(1L), call("getFirstDayOfWeek2"))
        assertEquals(listOf("Metric"), call("getDefaultMeasurementSystem"))
        assertEquals(listOf("2e"), call("formatOrdinal", 2L, "fr"))
        assertEquals(listOf(java.time.ZoneId.systemDefault().id), call("getLocalTimezone"))
    }

    @Test
    fun readsTheStoredAccountCredentials() {
        // The plugin finds the account by its type and reads two of its user-data keys. An account
        // type with no match gives an empty map, not an error.
        val accounts = AccountManager.get(activity)
        accounts.addAccountExplicitly(Account("user@example.com", "com.example.wellness"), null, Bundle().apply {
            putString("user_id", "u-42")
            putString("auth_mywellness_token", "t-secret")
        })

        assertEquals(listOf(mapOf("userId" to "u-42", "token" to "t-secret")), call("getMwAppUserCredentials", "com.example.wellness"))
        assertEquals(listOf(emptyMap<String, String>()), call("getMwAppUserCredentials", "com.example.other"))
    }

    @Test
    fun unsupportedCallsAnswerNotImplementedAndTheRestSucceed() {
        // A method the plugin does not handle comes back as the Pigeon error triple, with null
        // details.
        assertEquals(listOf("not-implemented", "Method getLocale not implemented", null), call("getLocale"))
        assertEquals("not-implemented", call("askIdfaAuthorization")[0])
        assertEquals("not-implemented", call("installNfcPass", "/pass")[0])
        assertEquals(listOf(null), call("log", "SEVERE", "app", "failure"))
        assertEquals(listOf(null), call("refreshToken"))
    }

    @Test
    fun safePlatformFailsOnAnEmulatorBuild() {
        // Release-keys tags alone pass. An emulator-style fingerprint then fails the check, even
        // though those tags stay set.
        ShadowBuild.setTags("release-keys")
        assertEquals(listOf(true), call("isSafePlatform"))

        ShadowBuild.setFingerprint("generic/sdk_gphone64/emu64:15")
        assertEquals(listOf(false), call("isSafePlatform"))
    }

    @Test
    fun opensTheEmailInboxAndTheAppSettings() {
        assertEquals(listOf(null), call("openEmailInbox"))
        // nextStartedActivity pops the started intents in order, so the settings intent is the
        // next one taken below.
        assertTrue(shadowOf(activity).nextStartedActivity.hasCategory(Intent.CATEGORY_APP_EMAIL))

        assertEquals(listOf(true), call("openAppSettings", "com.solnotor.tgapp"))
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.solnotor.tgapp", settings.dataString)
    }
}

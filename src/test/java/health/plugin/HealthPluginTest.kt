/*
 * Drives HealthPlugin through a FlutterEngine's health_dart_legacy method channel, with the Dart
 * helper playing the Dart side. The plugin is added to the engine and attached to an activity,
 * since the authorization calls need one. The tests check the provider list and an authorization
 * round trip. They also cover activity results after a configuration change, errors when no
 * activity is attached, and a provider that isn't installed.
 */
package health.plugin

import android.app.Activity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.FlutterException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.Dart
import testing.installPackage

@RunWith(RobolectricTestRunner::class)
class HealthPluginTest {
    private val context = RuntimeEnvironment.getApplication()
    private val plugin = HealthPlugin()
    private val engine = FlutterEngine(context).apply {
        plugins.add(plugin)
        plugins.attachToActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
    }
    private val dart = Dart(engine)
    /**
     * Arguments naming the provider for the authorization calls.
     */
    private val samsung = mapOf("healthProvider" to "com.sec.android.app.shealth")

    private fun call(method: String, arguments: Any? = null) = dart.invoke("health_dart_legacy", method, arguments)

    @Test
    fun authorizesAnInstalledProviderThroughTheChannel() {
        context.installPackage("com.sec.android.app.shealth")

        // Authorizing flips needsUserAuthorization from true to false; syncSteps has no handler
        // and comes back as Dart.NOT_IMPLEMENTED.
        assertEquals(listOf("com.sec.android.app.shealth"), call("getSupportedHealthProviders"))
        assertEquals(true, call("needsUserAuthorization", samsung))
        assertEquals(true, call("requestAuthorization", samsung))
        assertEquals(false, call("needsUserAuthorization", samsung))
        assertSame(Dart.NOT_IMPLEMENTED, call("syncSteps"))
    }

    @Test
    fun activityResultsStillReachTheProviderAfterTheActivityIsRecreated() {
        context.installPackage("com.sec.android.app.shealth")
        // A call naming the provider is made before the activity is swapped.
        call("needsUserAuthorization", samsung)
        // A configuration change: Flutter detaches the plugin, then reattaches it to the new activity's binding.
        plugin.onDetachedFromActivityForConfigChanges()
        val recreated = ActivityPluginBinding(Robolectric.buildActivity(Activity::class.java).setup().get())
        plugin.onReattachedToActivityForConfigChanges(recreated)
        // true means a listener registered on the new binding handled the result.
        assertTrue(recreated.onActivityResult(1, Activity.RESULT_OK, null))
    }

    @Test
    fun withoutAnActivityAuthorizationCallsAreAnsweredWithAnError() {
        // This engine has the plugin but no activity attached.
        val detached = Dart(FlutterEngine(context).apply { plugins.add(HealthPlugin()) })
        listOf("needsUserAuthorization", "requestAuthorization").forEach { method ->
            assertTrue(method, runCatching { detached.invoke("health_dart_legacy", method, samsung) }.exceptionOrNull() is FlutterException)
        }
    }

    @Test
    fun aProviderThatIsNotInstalledCannotBeAuthorized() {
        // A provider that isn't installed isn't listed and still needs authorization, and
        // requesting authorization fails with a FlutterException.
        assertEquals(emptyList<String>(), call("getSupportedHealthProviders"))
        assertEquals(true, call("needsUserAuthorization", samsung))
        val error = runCatching { call("requestAuthorization", samsung) }.exceptionOrNull() as FlutterException
        assertEquals("", error.code)
    }
}

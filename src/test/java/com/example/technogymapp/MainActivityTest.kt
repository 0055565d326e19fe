/*
 * Drives the Flutter engine of a freshly started main activity through the Dart test helper. It
 * calls method channels under one shared prefix, plugin channels and pigeon message channels, then
 * checks both the replies and the Android side effects on the activity and its window. Permission
 * and activity results are fed back through the activity's own callbacks. The events they produce
 * are collected from the results event stream, which is listened to before anything is requested.
 */
package com.example.technogymapp

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.WindowManager
import io.flutter.plugin.common.FlutterException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.Dart
import testing.startMainActivity

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = startMainActivity()
    private val dart = Dart(activity.flutterEngine)
    /**
     * Prefix shared by the app's own method and event channels; the plugin channels checked below
     * use their own names.
     */
    private val channel = "com.solnotor.tgapp.channel"

    @Test
    fun startsWithEveryChannelAndPluginAnswering() {
        // Every channel and plugin must reply rather than have no handler: camera status is false
        // before any grant, and unknown methods give the not-implemented marker instead of an
        // error.
        assertEquals(false, dart.invoke("$channel/camera", "cameraAuthorizationStatus"))
        assertEquals(Dart.NOT_IMPLEMENTED, dart.invoke("$channel/cast", "unknown"))
        assertEquals(Dart.NOT_IMPLEMENTED, dart.invoke("$channel/watch", "unknown"))
        // -1.0 is the window's "no brightness override" value, read back while nothing has been
        // set.
        assertEquals(-1.0, dart.invoke("$channel/window/brightness", "getBrightness"))
        assertEquals(null, dart.invoke("$channel/window/flags", "addFlags", mapOf("flags" to 0)))
        assertEquals("https://core.fitcloud.example", dart.invoke("$channel/app_context", "getBaseUrl", mapOf("service" to "Core")))
        assertEquals(Dart.NOT_IMPLEMENTED, dart.invoke("$channel/activity", "unknown"))
        assertEquals("Android 15", dart.invoke("solnotor_music_dart", "getPlatformVersion"))
        assertEquals(emptyList<String>(), dart.invoke("health_dart_legacy", "getSupportedHealthProviders"))
        // Pigeon replies come wrapped in a list, so a void call such as the token refresh replies
        // with a list holding null.
        assertEquals(listOf(null), dart.send("dev.flutter.pigeon.app.platformsupport.PlatformSupportApi.refreshToken", null))
        assertEquals(listOf(false), dart.send("dev.flutter.pigeon.beacon.plugin.BeaconHostApi.checkPermissions", listOf(false)))
        // Each of the five event channels accepts listen and replies null.
        listOf("results", "activity", "phone", "analytics", "watch").forEach { assertEquals(null, dart.invoke("$channel/$it/events", "listen")) }
    }

    @Test
    fun permissionAndOutdoorResultsReachTheResultsStreamInTheirTwoShapes() {
        // Listened to first, so every later result lands in this list in arrival order.
        val events = dart.listen("$channel/results/events")

        assertEquals(null, dart.invoke("$channel/activity", "requestLocationPermissions"))
        val request = shadowOf(activity).lastRequestedPermission
        // Location uses request code 1, the same code the outdoor result comes back on below; the
        // camera request uses 3.
        assertEquals(1, request.requestCode)
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
        // A granted result is sent as a map tagged permissionResult with data true; the empty
        // result that follows is sent the same way with false.
        activity.onRequestPermissionsResult(1, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // An interrupted request has no results.
        activity.onRequestPermissionsResult(1, emptyArray(), intArrayOf())
        val outdoor = Intent("outdoor")
        activity.startActivityForResult(outdoor, 1)
        // The outdoor result reaches the stream as its bare OUTDOOR_RESULT boolean, not wrapped in
        // a map.
        shadowOf(activity).receiveResult(outdoor, Activity.RESULT_FIRST_USER, Intent().putExtra("OUTDOOR_RESULT", true))

        assertEquals(
            listOf(mapOf("event" to "permissionResult", "data" to true), mapOf("event" to "permissionResult", "data" to false), true),
            events
        )
    }

    @Test
    fun cameraRequestIsAnsweredByThePermissionResult() {
        // start returns a function that yields the reply later, since authorizeCamera answers only
        // once the permission result arrives.
        val authorized = dart.start("$channel/camera", "authorizeCamera")
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(3, request.requestCode)

        // The grant is set on the application before the callback, so the status query afterwards
        // also reads true.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(3, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))

        assertEquals(true, authorized())
        assertEquals(true, dart.invoke("$channel/camera", "cameraAuthorizationStatus"))
    }

    @Test
    fun windowChannelsApplyToTheActivityWindow() {
        dart.invoke("$channel/window/brightness", "setBrightness", mapOf("brightness" to 0.25))
        dart.invoke("$channel/window/flags", "addFlags", mapOf("flags" to WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON))

        // The double 0.25 sent from Dart is stored as a float in the window attributes and read
        // back as a double.
        assertEquals(0.25f, activity.window.attributes.screenBrightness)
        assertEquals(0.25, dart.invoke("$channel/window/brightness", "getBrightness"))
        // Checked with a bitwise and, since the window carries other flags as well.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)

        dart.invoke("$channel/window/flags", "clearFlags", mapOf("flags" to WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON))
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    @Test
    fun appContextBuildsUrlsForTheChosenEnvironment() {
        // Switches to the Test environment first, which changes the host that the later URL is
        // built on.
        assertEquals(listOf(null), dart.send("dev.flutter.pigeon.app.platformsupport.PlatformSupportApi.refreshEnvironment", listOf("Test")))

        // The segments given, in order, after the base without its slash, then the locale.
        assertEquals(
            "https://cms-test.fitcloud.example/api/feed/v1/IT?_c=en-US",
            dart.invoke("$channel/app_context", "buildUrl", mapOf("service" to "Social", "method" to "feed", "apiVersion" to "v1", "iso3166" to "IT"))
        )
        // An unknown service name fails the call with a FlutterException whose code is
        // invalid-argument.
        val error = runCatching { dart.invoke("$channel/app_context", "getBaseUrl", mapOf("service" to "Nowhere")) }.exceptionOrNull()
        assertEquals("invalid-argument", (error as FlutterException).code)
    }
}

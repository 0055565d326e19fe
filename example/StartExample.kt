/*
 * Runs the app's main activity under Robolectric and calls its platform channels from the Dart
 * side, printing each reply. It listens on two event channels before making any call. Method
 * channels go through show, and two pigeon message channels are sent directly. It then grants the
 * pending location request and asks for the outdoor screen. That screen is built from the captured
 * launch intent, closed with back, and its result is handed to the main activity before both event
 * channels are printed.
 */
package example

import android.content.pm.PackageManager
import android.view.WindowManager
import android.widget.TextView
import com.solnotor.mywellness.outdoor.features.OutdoorActivity
import com.solnotor.tgapp.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.Dart
import testing.startMainActivity

/**
 * Starts the app under Robolectric (the Android host) and plays Dart through the Flutter
 * stand-in: calls a few channels and prints what comes back. Run: mvn -B -q install -Pstart
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val activity = startMainActivity()
        val dart = Dart(activity.flutterEngine)
        val channel = "com.solnotor.tgapp.channel"
        // Listening starts before any call, so events sent during the steps below reach these two
        // objects, which are printed at the end.
        val results = dart.listen("$channel/results/events")
        val lifecycle = dart.listen("$channel/activity/events")

        fun show(name: String, method: String, arguments: Any? = null) {
            // A thrown error becomes "error: <message>", and the NOT_IMPLEMENTED marker, compared
            // by identity, becomes "not implemented". Any other reply prints as it is.
            val reply = runCatching { dart.invoke(name, method, arguments) }
                .fold({ if (it === Dart.NOT_IMPLEMENTED) "not implemented" else it }, { "error: ${it.message}" })
            println("$name $method ${arguments ?: ""} -> $reply")
        }
        show("$channel/camera", "cameraAuthorizationStatus")
        show("$channel/cast", "mirror_settings")
        show("$channel/window/brightness", "setBrightness", mapOf("brightness" to 0.8))
        show("$channel/window/brightness", "getBrightness")
        show("$channel/window/flags", "addFlags", mapOf("flags" to WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON))
        show("$channel/app_context", "buildUrl", mapOf("service" to "Core", "method" to "user", "apiVersion" to "v2"))
        show("solnotor_music_dart", "getPlatformVersion")
        show("health_dart_legacy", "getSupportedHealthProviders")
        show("$channel/activity", "requestLocationPermissions")
        for ((api, method) in listOf("app.platformsupport.PlatformSupportApi" to "getDefaultMeasurementSystem", "beacon.plugin.BeaconHostApi" to "isBluetoothLeSupported")) {
            // Pigeon channels are named dev.flutter.pigeon.<api>.<method>. Unlike show, nothing
            // here catches an error, so a throw ends the test.
            println("$api $method -> ${dart.send("dev.flutter.pigeon.$api.$method", null)}")
        }

        // The user answers the location request.
        val request = shadowOf(activity).lastRequestedPermission
        // Answers the request made by requestLocationPermissions with one granted result.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))

        // Dart opens the outdoor workout screen; Android starts it, and the user goes back.
        show("$channel/activity", "startOutdoorActivity", mapOf("measurementSystem" to "Metric", "userId" to "u1", "weight" to 70.0))
        val launch = shadowOf(activity).nextStartedActivityForResult
        // Building from the captured intent gives the outdoor screen the extras put into it.
        // setup() takes the screen through create, start and resume.
        val outdoor = Robolectric.buildActivity(OutdoorActivity::class.java, launch.intent).setup().get()
        println("outdoor screen: ${outdoor.findViewById<TextView>(R.id.title_text)!!.text}")
        outdoor.onBackPressed()
        // Hands the outdoor screen's result code and intent back to the main activity, as
        // returning from it would.
        shadowOf(activity).receiveResult(launch.intent, shadowOf(outdoor).resultCode, shadowOf(outdoor).resultIntent)
        println("$channel/results/events -> $results")
        println("$channel/activity/events -> $lifecycle")
    }
}

/*
 * Sets up the Flutter host activity. When the engine is configured, it registers the generated
 * plugins first, then the app's own channels, and then gets the shared Cast context. Activity
 * results and permission results for ActivityMethodChannel.REQUEST_CODE go to Dart through the
 * single EventSinkHolder. That holder only has a sink after Dart starts listening, so earlier
 * events are dropped. Permission results also go to the CameraChannel returned by
 * ActivityChannels.register, which exists only after configureFlutterEngine has run. The lifecycle
 * callbacks write logs, and every resume starts LifestyleSyncLauncher.
 */
package com.example.technogymapp

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import app.channels.CameraChannel
import com.example.technogymapp.sync.LifestyleSyncLauncher
import com.example.technogymapp.flutter_channels.ActivityChannels
import com.example.technogymapp.flutter_channels.ActivityEventChannel
import com.example.technogymapp.flutter_channels.ActivityMethodChannel
import com.example.technogymapp.flutter_channels.AppContextChannel
import com.example.technogymapp.flutter_channels.EngineServicesChannel
import com.example.technogymapp.flutter_channels.PluginsChannel
import com.example.technogymapp.flutter_channels.WindowBrightnessChannel
import com.example.technogymapp.flutter_channels.WindowFlagsChannel
import com.google.android.gms.cast.framework.CastContext
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugins.GeneratedPluginRegistrant

class MainActivity : FlutterFragmentActivity() {
    private val logTag = "MainActivity"
    /**
     * One instance is shared by ActivityChannels.register and both result callbacks, and the
     * callbacks send through whatever sink it currently holds.
     */
    private val eventSinkHolder = EventSinkHolder()
    /**
     * Stays null until configureFlutterEngine runs, and the permission callback calls it with a
     * safe call, so results that arrive earlier never reach the camera.
     */
    private var cameraChannel: CameraChannel? = null

    /**
     * Keeps the latest sink passed to onListen, and only code inside this class can set it.
     */
    class EventSinkHolder : EventChannel.StreamHandler {
        var sink: EventChannel.EventSink? = null
            private set

        override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
            sink = events
        }

        override fun onCancel(arguments: Any?) {}
    }

    /**
     * Generated plugins are registered before the custom channels. Only the result of
     * ActivityChannels.register is kept, as the camera channel, and the Cast call keeps the shared
     * instance it creates but discards the return value.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)

        PluginsChannel.register(flutterEngine)
        WindowBrightnessChannel.register(flutterEngine, window)
        WindowFlagsChannel.register(flutterEngine, window)
        cameraChannel = ActivityChannels.register(
            flutterEngine,
            activity = this,
            context = applicationContext,
            intentActivity = this,
            eventSinkHolder
        )
        AppContextChannel.register(flutterEngine, applicationContext)
        ActivityEventChannel.register(flutterEngine, this)
        ActivityMethodChannel.register(flutterEngine, this)
        EngineServicesChannel.register(flutterEngine)

        // Cast initialization
        CastContext.getSharedInstance(applicationContext)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The same request code is also checked in onRequestPermissionsResult. The two codes are
        // delivered through separate callbacks, so they do not collide.
        if (requestCode == ActivityMethodChannel.REQUEST_CODE) {
            // Null data gives null and a missing extra gives false, and either value is sent as it
            // is.
            val isOutdoorTraining = data?.getBooleanExtra("OUTDOOR_RESULT", false)
            // The value is dropped silently while Dart has no listener, because the sink is still
            // null.
            eventSinkHolder.sink?.success(isOutdoorTraining)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(logTag, "OnDestroy")
    }

    override fun onPause() {
        super.onPause()
        Log.d(logTag, "OnPause")
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Every permission result reaches the camera channel first, whatever its request code,
        // before the activity runs its own check.
        cameraChannel?.onRequestPermissionsResult(requestCode, grantResults)
        if (requestCode == ActivityMethodChannel.REQUEST_CODE) {
            // An interrupted request delivers empty results
            var granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            // Only on API 29 exactly, the second result must also be there and granted.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                // For example, on API 29 the results [GRANTED, DENIED] or only [GRANTED] give
                // false, and [GRANTED, GRANTED] gives true. On any other API level only the first
                // entry counts.
                granted = granted && grantResults.getOrNull(1) == PackageManager.PERMISSION_GRANTED
            }

            // Dart receives a map with the keys event and data, unlike onActivityResult, which
            // sends a bare nullable Boolean.
            val event = mapOf("event" to "permissionResult", "data" to granted)
            eventSinkHolder.sink?.success(event)
        }
    }

    override fun onResume() {
        super.onResume()
        Log.d(logTag, "OnResume")
        // This runs on every resume, not only the first, so start is called again each time the
        // activity returns to the foreground.
        LifestyleSyncLauncher.start(this)
        // Log only. The counter reads 0 until it has been written.
        Log.d(
            "Tgapp",
            "worker execution count: " + applicationContext.getSharedPreferences(
                "com.solnotor.tgapp.lifestylebgsync", MODE_PRIVATE
            ).getInt(
                "worker.execution.count", 0
            )
        )
    }
}

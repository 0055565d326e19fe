/*
 * Reads and writes the window's screenBrightness for Dart. The value applies only while this
 * window is shown and leaves the system brightness setting unchanged.
 */
package com.example.technogymapp.flutter_channels

import android.view.Window
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/** The window's own screen brightness, 0 to 1, or -1 when it follows the system's. */
object WindowBrightnessChannel {
    fun register(flutterEngine: FlutterEngine, window: Window) {
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.solnotor.tgapp.channel/window/brightness")
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "getBrightness" -> result.success(window.attributes.screenBrightness.toDouble())
                    "setBrightness" -> {
                        // Assigning the attributes back is what applies the change. Editing the
                        // returned LayoutParams alone does not update the window.
                        window.attributes = window.attributes.apply {
                            screenBrightness = call.argument<Double>("brightness")!!.toFloat()
                        }
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            }
    }
}

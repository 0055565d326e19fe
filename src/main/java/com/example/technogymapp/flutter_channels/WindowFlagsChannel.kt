/*
 * Lets Dart add or clear window flags by their integer value, replying null once the change is
 * applied.
 */
package com.example.technogymapp.flutter_channels

import android.view.Window
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/** Adds or clears WindowManager.LayoutParams flags (e.g. keep the screen on) on the window. */
object WindowFlagsChannel {
    fun register(flutterEngine: FlutterEngine, window: Window) {
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.solnotor.tgapp.channel/window/flags")
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "addFlags" -> window.addFlags(call.argument<Int>("flags")!!)
                    "clearFlags" -> window.clearFlags(call.argument<Int>("flags")!!)
                    else -> return@setMethodCallHandler result.notImplemented()
                }
                // Reached only by the two known methods. Unknown methods have already replied
                // notImplemented and returned, so no call gets two replies.
                result.success(null)
            }
    }
}

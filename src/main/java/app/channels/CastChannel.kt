/*
 * Answers the cast channel's "mirror_settings" call by opening a screen-mirroring or cast settings
 * screen. startMirrorSettings tries four intents in turn, moving on only when the previous start
 * throws. It reports true once one opens; if all four fail it shows a short toast and reports
 * false.
 */
package app.channels

import android.content.ActivityNotFoundException
import android.content.Intent
import android.util.Log
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

fun registerCastChannel(flutterEngine: FlutterEngine, fragmentActivity: FragmentActivity) {
    MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.solnotor.tgapp.channel/cast")
        .setMethodCallHandler { call, result ->
            handleCastCall(fragmentActivity, call, result)
        }
}

fun handleCastCall(fragmentActivity: FragmentActivity, call: MethodCall, result: MethodChannel.Result) {
    Log.d("castChannel", "setMethodCallHandler ${call.method}, ${call.arguments}")
    // Only "mirror_settings" is handled; every other method is answered with notImplemented.
    when (call.method) {
        "mirror_settings" -> {
            startMirrorSettings(fragmentActivity, result)
        }
        else -> result.notImplemented()
    }
}

private fun startMirrorSettings(fragmentActivity: FragmentActivity, result: MethodChannel.Result) {
    try {
        val action = Intent("android.settings.WIFI_DISPLAY_SETTINGS")
        fragmentActivity.startActivity(action)
        // success comes after startActivity, so a start that throws never replies here and the
        // next fallback can answer instead.
        result.success(true)
    } catch (e: ActivityNotFoundException) {
        // Only ActivityNotFoundException from the first attempt leads here; the later fallbacks
        // catch any Exception.
        try {
            // Samsung.
            val intent = Intent("com.samsung.wfd.LAUNCH_WFD_PICKER_DLG")
            fragmentActivity.startActivity(intent)
            result.success(true)
        } catch (e: Exception) {
            try {
                // Asus PlayTo dialog
                val intent = Intent()
                // An explicit package and class target throws when that activity is not installed,
                // which passes control to the generic fallback.
                intent.setClassName(
                    "com.asus.playto",
                    "com.asus.playto.preferencedialog.PlayToDialog"
                )
                fragmentActivity.startActivity(intent)
                result.success(true)
            } catch (e: Exception) {
                try {
                    // Generic
                    fragmentActivity.startActivity(Intent("android.settings.CAST_SETTINGS"))
                    result.success(true)
                } catch (e: Exception) {
                    // All four launches failed, so the user sees a toast and Dart receives false
                    // rather than an error.
                    Toast.makeText(
                        fragmentActivity,
                        "Not supported yet", Toast.LENGTH_SHORT
                    ).show()
                    result.success(false)
                }
            }
        }
    }
}

package com.example.technogymapp.flutter_channels

import android.Manifest
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * Calls that the activity answers later, with request code 1: MainActivity sends their outcome to
 * the results stream.
 */
object ActivityMethodChannel {
    private const val REQUEST_CODE = 1

    fun register(flutterEngine: FlutterEngine, activity: FragmentActivity) {
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.solnotor.tgapp.channel/activity")
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "requestLocationPermissions" -> {
                        // On API 29 the background location is asked together with the fine one.
                        val permissions = if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                        } else {
                            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
                        }
                        ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE)
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            }
    }
}

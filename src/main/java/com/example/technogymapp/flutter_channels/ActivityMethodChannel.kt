/*
 * Starts permission requests and the outdoor activity for Dart. Both calls reply null to Dart at
 * once, before the user answers. The real outcome reaches Dart only through the activity's result
 * handling under REQUEST_CODE.
 */
package com.example.technogymapp.flutter_channels

import android.Manifest
import android.content.Intent
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity
import com.solnotor.mywellness.outdoor.features.OutdoorActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * Calls that the activity answers later, with request code 1: MainActivity sends their outcome to
 * the results stream.
 */
object ActivityMethodChannel {
    /**
     * The permission request and the activity launch share this code. The activity tells them
     * apart by which callback fires (permission result or activity result), not by the code.
     */
    const val REQUEST_CODE = 1

    fun register(flutterEngine: FlutterEngine, activity: FragmentActivity) {
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.solnotor.tgapp.channel/activity")
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "requestLocationPermissions" -> {
                        // On API 29 the background location is asked together with the fine one.
                        val permissions = if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                            // Android 10 allows background location in the same dialog. From
                            // Android 11 it must be requested separately, so newer versions ask
                            // only for fine location here.
                            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                        } else {
                            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
                        }
                        ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE)
                        result.success(null)
                    }
                    "startOutdoorActivity" -> {
                        // The outdoor screen returns OUTDOOR_RESULT when the user leaves it.
                        val intent = Intent(activity, OutdoorActivity::class.java)
                            .putExtra("measurementSystem", call.argument<String>("measurementSystem"))
                            .putExtra("userId", call.argument<String>("userId"))
                            .putExtra("weight", call.argument<Double>("weight") ?: 0.0)
                        // A missing weight is sent as 0.0. Missing measurementSystem or userId
                        // values are sent as null extras.
                        activity.startActivityForResult(intent, REQUEST_CODE)
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            }
    }
}

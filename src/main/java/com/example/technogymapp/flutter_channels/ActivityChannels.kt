package com.example.technogymapp.flutter_channels

import android.app.Activity
import android.content.Context
import androidx.fragment.app.FragmentActivity
import app.channels.CameraChannel
import app.channels.registerCastChannel
import app.channels.setUpPhoneChannel
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel

/** The channels that need the host activity. */
object ActivityChannels {
    /**
     * Registers camera, cast and phone, and the results stream that carries the activity's results
     * to Dart. Returns the camera channel, whose permission requests the activity answers.
     */
    fun register(
        flutterEngine: FlutterEngine,
        activity: FragmentActivity,
        context: Context,
        intentActivity: Activity,
        eventSinkHolder: EventChannel.StreamHandler,
    ): CameraChannel {
        registerCastChannel(flutterEngine, activity)
        setUpPhoneChannel(flutterEngine, activity, context)
        EventChannel(flutterEngine.dartExecutor.binaryMessenger, "com.solnotor.tgapp.channel/results/events")
            .setStreamHandler(eventSinkHolder)
        return CameraChannel(flutterEngine, context, intentActivity)
    }
}

/*
 * Ties a Dart event stream to the activity's lifecycle. A LifecycleEventObserver exists only while
 * Dart listens: it is added in onListen and removed in onCancel.
 */
package com.example.technogymapp.flutter_channels

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleEventObserver
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel

/** Streams the host activity's lifecycle events ("ON_RESUME", "ON_PAUSE", ...) to Dart. */
object ActivityEventChannel {
    fun register(flutterEngine: FlutterEngine, activity: FragmentActivity) {
        EventChannel(flutterEngine.dartExecutor.binaryMessenger, "com.solnotor.tgapp.channel/activity/events")
            .setStreamHandler(object : EventChannel.StreamHandler {
                private var observer: LifecycleEventObserver? = null

                override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                    // When an observer is added, Lifecycle replays the events up to the current
                    // state. A new listener therefore first receives events such as ON_CREATE,
                    // ON_START and ON_RESUME, then the live ones.
                    observer = LifecycleEventObserver { _, event -> events.success(event.name) }
                        .also { activity.lifecycle.addObserver(it) }
                }

                override fun onCancel(arguments: Any?) {
                    observer?.let { activity.lifecycle.removeObserver(it) }
                    observer = null
                }
            })
    }
}

/*
 * Binds a stream handler to the analytics events channel on the engine's binary messenger; its
 * listen and cancel callbacks take no action and keep no sink.
 */
package app.channels

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel

fun registerAnalyticsChannel(flutterEngine: FlutterEngine) {
    EventChannel(
        flutterEngine.dartExecutor.binaryMessenger,
        "com.solnotor.tgapp.channel/analytics/events"
    ).setStreamHandler(
        object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
            }

            override fun onCancel(arguments: Any?) {
            }
        }
    )
}

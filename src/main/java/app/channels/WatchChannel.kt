/*
 * Registers the watch method channel and the watch events channel on the engine's messenger.
 * handleWatchCall answers every method call with notImplemented, and the event stream's listen and
 * cancel callbacks take no action.
 */
package app.channels

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

fun registerWatchChannel(flutterEngine: FlutterEngine) {
    MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.solnotor.tgapp.channel/watch")
        .setMethodCallHandler { call, result ->
            handleWatchCall(call, result)
        }

    EventChannel(
        flutterEngine.dartExecutor.binaryMessenger,
        "com.solnotor.tgapp.channel/watch/events"
    ).setStreamHandler(
        object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
            }

            override fun onCancel(arguments: Any?) {
            }
        }
    )
}

/**
 * Whatever the method or arguments, the reply is notImplemented, which the Dart side receives as a
 * MissingPluginException.
 */
fun handleWatchCall(call: MethodCall, result: MethodChannel.Result) {
    result.notImplemented()
}

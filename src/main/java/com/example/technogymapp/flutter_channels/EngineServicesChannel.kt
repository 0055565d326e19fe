/*
 * Registers the analytics and watch channels, which are given only the engine and no activity or
 * window.
 */
package com.example.technogymapp.flutter_channels

import app.channels.registerAnalyticsChannel
import app.channels.registerWatchChannel
import io.flutter.embedding.engine.FlutterEngine

/** The channels that need only the engine. */
object EngineServicesChannel {
    fun register(flutterEngine: FlutterEngine) {
        registerAnalyticsChannel(flutterEngine)
        registerWatchChannel(flutterEngine)
    }
}

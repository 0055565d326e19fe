package com.example.technogymapp.flutter_channels

import app.platformsupport.PlatformSupportPlugin
import health.plugin.HealthPlugin
import io.flutter.embedding.engine.FlutterEngine

/** The app's own Flutter plugins; those of the app's Flutter packages come from GeneratedPluginRegistrant. */
object PluginsChannel {
    fun register(flutterEngine: FlutterEngine) {
        flutterEngine.plugins.add(HealthPlugin())
        flutterEngine.plugins.add(PlatformSupportPlugin())
    }
}

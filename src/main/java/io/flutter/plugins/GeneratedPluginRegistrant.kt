package io.flutter.plugins

import beacon.plugin.BeaconPlugin
import app.health.channel.HealthDartPlugin
import btle.BtlePlugin
import io.flutter.embedding.engine.FlutterEngine
import music.plugin.MusicPlugin

/** The plugins of the app's Flutter packages, as Flutter's tool lists them for the app. */
object GeneratedPluginRegistrant {
    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {
        flutterEngine.plugins.add(BeaconPlugin())
        flutterEngine.plugins.add(BtlePlugin())
        flutterEngine.plugins.add(HealthDartPlugin())
        flutterEngine.plugins.add(MusicPlugin())
    }
}

/*
 * Answers Dart's URL queries. It resolves a TGBaseUrl from the service name and the environment
 * that TGEnvironmentResolver has stored, so the URLs follow whichever environment was last stored.
 */
package com.example.technogymapp.flutter_channels

import android.content.Context
import com.example.technogymapp.TGBaseUrl
import com.example.technogymapp.TGEnvironmentResolver
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/** The app-wide values Dart needs: the backend environment and the service URLs built for it. */
object AppContextChannel {
    fun register(flutterEngine: FlutterEngine, context: Context) {
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.solnotor.tgapp.channel/app_context")
            .setMethodCallHandler { call, result ->
                try {
                    // valueOf throws IllegalArgumentException for a service name that is not a
                    // TGBaseUrl constant, such as a misspelling. The catch below turns it into an
                    // invalid-argument error.
                    when (call.method) {
                        "getBaseUrl" -> result.success(
                            TGBaseUrl.valueOf(call.argument<String>("service")!!).getBaseUrl(TGEnvironmentResolver.resolve(context))
                        )
                        "buildUrl" -> result.success(
                            TGBaseUrl.valueOf(call.argument<String>("service")!!).buildUrl(
                                context,
                                call.argument("method"),
                                call.argument("type"),
                                call.argument("apiVersion"),
                                call.argument("action"),
                                call.argument("iso3166"),
                            )
                        )
                        else -> result.notImplemented()
                    }
                } catch (e: IllegalArgumentException) {
                    // Dart receives the exception's message as the error message, with no details.
                    result.error("invalid-argument", e.message, null)
                }
            }
    }
}

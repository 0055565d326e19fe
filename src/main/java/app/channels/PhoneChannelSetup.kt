package app.channels

import android.content.Context
import androidx.fragment.app.FragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel

/**
 * Creates a PhoneCallStreamHandler, binds it to the phone events channel on the engine's messenger
 * and returns that same instance to the caller.
 */
fun setUpPhoneChannel(flutterEngine: FlutterEngine, fragmentActivity: FragmentActivity, context: Context): PhoneCallStreamHandler {
    val handler = PhoneCallStreamHandler(fragmentActivity, context)
    EventChannel(flutterEngine.dartExecutor.binaryMessenger, "com.solnotor.tgapp.channel/phone/events").setStreamHandler(handler)
    return handler
}

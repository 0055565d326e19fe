package beacon.plugin

import app.health.channel.buildThrowableList
import app.health.channel.wrapObjectList
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

/**
 * Host-side API exposed to Flutter through Pigeon message channels
 * (dev.flutter.pigeon.beacon.plugin.BeaconHostApi.<method>). Each call replies [result], or
 * [type, message, details] on failure.
 */
interface BeaconHostApi {
  fun isBluetoothLeSupported(): Boolean
  fun checkPermissions(includeBackground: Boolean, callback: (Result<Boolean>) -> Unit)
  fun requestPermissions(includeBackground: Boolean, callback: (Result<Boolean>) -> Unit)
  fun startMonitoring(beaconIdentifier: String, watchMode: Boolean, callback: (Result<Boolean>) -> Unit)
  fun stopMonitoring(beaconIdentifier: String, callback: (Result<Unit>) -> Unit)

  companion object {
    val codec: MessageCodec<Any?> by lazy { BeaconMessageCodec() }

    /** Registers a handler for every host method, or clears them when api is null. */
    fun setUp(binaryMessenger: BinaryMessenger, api: BeaconHostApi?) {
      fun <T> handle(method: String, call: BeaconHostApi.(List<Any?>, (Result<T>) -> Unit) -> Unit) {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.beacon.plugin.BeaconHostApi.$method", codec)
        if (api != null) channel.setMessageHandler { message, reply ->
          val args = message as List<Any?>? ?: emptyList()
          // A Unit result has nothing to send, so it replies [null].
          try { api.call(args) { result -> reply.reply(result.exceptionOrNull()?.let { buildThrowableList(it) } ?: wrapObjectList(result.getOrNull()?.takeUnless { it == Unit })) } }
          catch (exception: Throwable) { reply.reply(buildThrowableList(exception)) }
        }
        else channel.setMessageHandler(null)
      }
      handle<Boolean>("isBluetoothLeSupported") { _, callback -> callback(Result.success(isBluetoothLeSupported())) }
      handle("checkPermissions") { args, callback -> checkPermissions(args[0] as Boolean, callback) }
      handle("requestPermissions") { args, callback -> requestPermissions(args[0] as Boolean, callback) }
      handle("startMonitoring") { args, callback -> startMonitoring(args[0] as String, args[1] as Boolean, callback) }
      handle("stopMonitoring") { args, callback -> stopMonitoring(args[0] as String, callback) }
    }
  }
}

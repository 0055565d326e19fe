/*
 * Connects Dart calls to a host implementation over Pigeon message channels. BtleMessageCodec
 * extends the standard codec with tags 129 to 136 for the enums and data classes of BtleApiTypes.
 * setUp registers one channel per BtleHostApi method, unpacks the positional argument list, calls
 * the implementation and replies with a one-element list on success, or a code, message and
 * details list on failure. BtleFlutterApi uses the same lazily created codec, so both directions
 * share the same tags.
 */
package com.solnotor.btle_dart

import app.health.channel.buildThrowableList
import app.health.channel.wrapObjectList
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec
import io.flutter.plugin.common.StandardMessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/** The Pigeon codec: each type is tagged 129 and up, enums as their raw number, classes as lists. */
open class BtleMessageCodec : StandardMessageCodec() {
  override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
    // A byte is signed, so masking with 0xFF restores the tag; for example, 129 arrives as byte
    // -127 and becomes 129 again. Tags up to 128 go straight to StandardMessageCodec. For custom
    // tags, the payload follows as an ordinary value and is read here before the tag is
    // dispatched.
    val value = if (type.toInt() and 0xFF > 128) readValue(buffer) else return super.readValueOfType(type, buffer)
    return when (type.toInt() and 0xFF) {
      // A null payload or an unknown raw number yields null rather than an error, because fromRaw
      // returns null.
      129 -> (value as Number?)?.let { AuthorizationStatus.fromRaw(it.toInt()) }
      130 -> (value as Number?)?.let { ScanStatus.fromRaw(it.toInt()) }
      131 -> (value as Number?)?.let { FitnessMachineCommand.fromRaw(it.toInt()) }
      132 -> (value as Number?)?.let { FitnessMachineControlResponse.fromRaw(it.toInt()) }
      133 -> (value as Number?)?.let { FitnessMachineStatusType.fromRaw(it.toInt()) }
      // The safe cast makes a non-list payload decode to null, but a list with wrongly typed
      // elements still throws inside fromList.
      134 -> (value as? List<Any?>)?.let { FitnessMachineControlRequest.fromList(it) }
      135 -> (value as? List<Any?>)?.let { FitnessMachineStatusMessage.fromList(it) }
      136 -> (value as? List<Any?>)?.let { UnityLoginResponse.fromList(it) }
      else -> super.readValueOfType(type, buffer)
    }
  }

  override fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
    // Enums are sent as Long raw numbers and classes as their lists. The payload then goes back
    // through writeValue, so custom values nested in a list, such as the command inside a
    // FitnessMachineControlRequest, get their own tags.
    val (tag, payload) = when (value) {
      is AuthorizationStatus -> 129 to value.raw.toLong()
      is ScanStatus -> 130 to value.raw.toLong()
      is FitnessMachineCommand -> 131 to value.raw.toLong()
      is FitnessMachineControlResponse -> 132 to value.raw.toLong()
      is FitnessMachineStatusType -> 133 to value.raw.toLong()
      is FitnessMachineControlRequest -> 134 to value.toList()
      is FitnessMachineStatusMessage -> 135 to value.toList()
      is UnityLoginResponse -> 136 to value.toList()
      else -> return super.writeValue(stream, value)
    }
    // The tag byte must come before the payload, matching readValueOfType, which reads the tag and
    // then calls readValue.
    stream.write(tag)
    writeValue(stream, payload)
  }
}

/**
 * Host-side API exposed to Flutter through Pigeon message channels
 * (dev.flutter.pigeon.com.solnotor.btle_dart.BtleHostApi.<method>). Each call replies [result], or
 * [code, message, details] on failure.
 */
interface BtleHostApi {
  /**
   * Methods that take a callback may reply later. The ones without a callback run synchronously
   * inside the channel handler, and setUp turns their return value into the reply.
   */
  fun requestAuthorization(callback: (Result<AuthorizationStatus>) -> Unit)
  fun askBluetoothAuthorization(callback: (Result<Boolean>) -> Unit)
  fun stopScan()
  fun connect(peripheralId: String, callback: (Result<Boolean>) -> Unit)
  fun disconnect(peripheralId: String?)
  /**
   * age and loginType are Long on this side; setUp widens them from whatever Number the codec
   * produced.
   */
  fun requestUnityLogin(peripheralId: String, bluetoothId: String, firstName: String, age: Long, heightCm: Double, gender: String, loginType: Long?, callback: (Result<UnityLoginResponse?>) -> Unit)
  fun sendFitnessMachineHrValue(peripheralId: String, value: Long)
  fun sendFitnessMachineLevelValue(peripheralId: String, value: Long)
  fun sendFitnessMachineControlRequest(peripheralId: String, command: FitnessMachineControlRequest, callback: (Result<FitnessMachineControlResponse>) -> Unit)
  fun isHrValueSendSupported(peripheralId: String): Boolean

  companion object {
    /**
     * by lazy creates one codec instance on first use, and setUp and BtleFlutterApi share it.
     */
    val codec: MessageCodec<Any?> by lazy { BtleMessageCodec() }

    /** Registers a handler for every host method, or clears them when api is null. */
    fun setUp(binaryMessenger: BinaryMessenger, api: BtleHostApi?) {
      // call is an extension lambda on BtleHostApi, so the bodies below call the api methods
      // without a receiver. T is the type of the result placed in the reply.
      fun <T> handle(method: String, call: BtleHostApi.(List<Any?>, (Result<T>) -> Unit) -> Unit) {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.com.solnotor.btle_dart.BtleHostApi.$method", codec)
        // setMessageHandler replaces any earlier handler on the same channel name, so calling
        // setUp again with another api rebinds every method.
        if (api != null) channel.setMessageHandler { message, reply ->
          val args = message as List<Any?>? ?: emptyList()
          // A Unit result has nothing to send, so it replies [null].
          try { api.call(args) { result -> reply.reply(result.exceptionOrNull()?.let { wrapError(it) } ?: wrapObjectList(result.getOrNull()?.takeUnless { it == Unit })) } }
          catch (exception: Throwable) { reply.reply(wrapError(exception)) }
        }
        else channel.setMessageHandler(null)
      }
      // The method string becomes the channel suffix and must equal the name Dart sends on.
      handle("requestAuthorization") { _, callback -> requestAuthorization(callback) }
      handle("askBluetoothAuthorization") { _, callback -> askBluetoothAuthorization(callback) }
      // The synchronous call runs inside the try of handle, so an exception it throws is sent back
      // as an error list instead of escaping the handler.
      handle<Unit>("stopScan") { _, callback -> callback(Result.success(stopScan())) }
      handle("connect") { args, callback -> connect(args[0] as String, callback) }
      handle<Unit>("disconnect") { args, callback -> callback(Result.success(disconnect(args[0] as String?))) }
      // Arguments are positional and must keep Dart's order. age and loginType pass through Number
      // because the codec may give Int or Long, while heightCm is cast straight to Double.
      handle("requestUnityLogin") { args, callback ->
        requestUnityLogin(args[0] as String, args[1] as String, args[2] as String, (args[3] as Number).toLong(), args[4] as Double, args[5] as String, (args[6] as Number?)?.toLong(), callback)
      }
      handle<Unit>("sendFitnessMachineHrValue") { args, callback -> callback(Result.success(sendFitnessMachineHrValue(args[0] as String, (args[1] as Number).toLong()))) }
      handle<Unit>("sendFitnessMachineLevelValue") { args, callback -> callback(Result.success(sendFitnessMachineLevelValue(args[0] as String, (args[1] as Number).toLong()))) }
      handle("sendFitnessMachineControlRequest") { args, callback -> sendFitnessMachineControlRequest(args[0] as String, args[1] as FitnessMachineControlRequest, callback) }
      // The Boolean is sent as [true] or [false].
      handle<Boolean>("isHrValueSendSupported") { args, callback -> callback(Result.success(isHrValueSendSupported(args[0] as String))) }
    }

    /**
     * A FlutterError keeps its own code, message and details; any other Throwable is turned into a
     * list by buildThrowableList.
     */
    private fun wrapError(exception: Throwable): List<Any?> =
      if (exception is FlutterError) listOf(exception.code, exception.message, exception.details) else buildThrowableList(exception)
  }
}

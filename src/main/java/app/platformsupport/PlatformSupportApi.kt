/*
 * Bridges Dart calls to a host implementation of this interface, using one BasicMessageChannel per
 * method and a shared StandardMessageCodec. setUp registers a handler for each method name. Each
 * handler casts the argument list to the parameter types, calls the implementation, and turns its
 * Result into the reply. Exceptions thrown while handling and failures passed to the callback both
 * go through wrapError, so Dart gets the same error shape either way. Calling setUp again with a
 * null api removes every handler.
 */
package app.platformsupport

import app.health.channel.buildThrowableList
import app.health.channel.wrapObjectList
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec
import io.flutter.plugin.common.StandardMessageCodec

/**
 * Host-side API exposed to Flutter through Pigeon message channels
 * (dev.flutter.pigeon.app.platformsupport.PlatformSupportApi.<method>). Arguments arrive as a list
 * in declaration order; each call replies [result], or [code, message, details] on failure.
 */
interface PlatformSupportApi {
  /**
   * Every method answers through its callback, not a return value, so an implementation may reply
   * later from another callback. Each invocation of the callback sends a reply over the channel.
   */
  fun setScreenTimer(enable: Boolean, callback: (Result<Boolean>) -> Unit)
  fun log(level: String, loggerName: String, message: String, callback: (Result<Unit>) -> Unit)
  fun refreshToken(callback: (Result<Unit>) -> Unit)
  fun refreshEnvironment(environmentName: String, callback: (Result<Unit>) -> Unit)
  fun getLocalTimezone(callback: (Result<String>) -> Unit)
  fun getLocale(callback: (Result<String>) -> Unit)
  fun getDefaultMeasurementSystem(callback: (Result<String>) -> Unit)
  fun getFirstDayOfWeek2(callback: (Result<Long>) -> Unit)
  fun formatOrdinal(num: Long, languageCode: String?, callback: (Result<String>) -> Unit)
  fun getMwAppUserCredentials(authenticationAccountType: String, callback: (Result<Map<String, String>>) -> Unit)
  fun isSafePlatform(callback: (Result<Boolean>) -> Unit)
  fun getScreenBrightness(callback: (Result<Double>) -> Unit)
  fun setScreenBrightness(brightness: Double, callback: (Result<Boolean>) -> Unit)
  fun askIdfaAuthorization(callback: (Result<Long>) -> Unit)
  fun openEmailInbox(callback: (Result<Unit>) -> Unit)
  fun openAppSettings(applicationId: String, callback: (Result<Boolean>) -> Unit)
  fun installNfcPass(path: String, callback: (Result<Boolean>) -> Unit)

  companion object {
    // Created on first use and shared by every channel that setUp builds.
    val codec: MessageCodec<Any?> by lazy { StandardMessageCodec() }

    /** Registers a handler for every host method, or clears them when api is null. */
    fun setUp(binaryMessenger: BinaryMessenger, api: PlatformSupportApi?) {
      // The lambda runs with the api as receiver, so each registration below calls the interface
      // method directly. T is inferred from the callback type that method takes.
      fun <T> handle(method: String, call: PlatformSupportApi.(List<Any?>, (Result<T>) -> Unit) -> Unit) {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.app.platformsupport.PlatformSupportApi.$method", codec)
        // Setting a null handler unregisters the channel, so setUp with a null api undoes an
        // earlier setUp on the same messenger.
        if (api != null) channel.setMessageHandler { message, reply ->
          val args = message as List<Any?>? ?: emptyList()
          // A Unit result has nothing to send, so it replies [null].
          try { api.call(args) { result -> reply.reply(result.exceptionOrNull()?.let { wrapError(it) } ?: wrapObjectList(result.getOrNull()?.takeUnless { it == Unit })) } }
          catch (exception: Throwable) { reply.reply(wrapError(exception)) }
        }
        else channel.setMessageHandler(null)
      }
      // If Dart sends an argument of the wrong type, the cast throws ClassCastException. The catch
      // in handle turns it into an error reply instead of letting it escape the handler.
      handle("setScreenTimer") { args, callback -> setScreenTimer(args[0] as Boolean, callback) }
      handle("log") { args, callback -> log(args[0] as String, args[1] as String, args[2] as String, callback) }
      handle("refreshToken") { _, callback -> refreshToken(callback) }
      handle("refreshEnvironment") { args, callback -> refreshEnvironment(args[0] as String, callback) }
      handle("getLocalTimezone") { _, callback -> getLocalTimezone(callback) }
      handle("getLocale") { _, callback -> getLocale(callback) }
      handle("getDefaultMeasurementSystem") { _, callback -> getDefaultMeasurementSystem(callback) }
      handle("getFirstDayOfWeek2") { _, callback -> getFirstDayOfWeek2(callback) }
      // StandardMessageCodec decodes a Dart int as Int when it fits in 32 bits and as Long
      // otherwise, so the argument is read as Number and widened to Long.
      handle("formatOrdinal") { args, callback -> formatOrdinal((args[0] as Number).toLong(), args[1] as String?, callback) }
      handle("getMwAppUserCredentials") { args, callback -> getMwAppUserCredentials(args[0] as String, callback) }
      handle("isSafePlatform") { _, callback -> isSafePlatform(callback) }
      handle("getScreenBrightness") { _, callback -> getScreenBrightness(callback) }
      handle("setScreenBrightness") { args, callback -> setScreenBrightness(args[0] as Double, callback) }
      handle("askIdfaAuthorization") { _, callback -> askIdfaAuthorization(callback) }
      handle("openEmailInbox") { _, callback -> openEmailInbox(callback) }
      handle("openAppSettings") { args, callback -> openAppSettings(args[0] as String, callback) }
      handle("installNfcPass") { args, callback -> installNfcPass(args[0] as String, callback) }
    }

    // Gives the three-element failure list Dart expects. A PlatformException's null message or
    // details is sent as null.
    private fun wrapError(exception: Throwable): List<Any?> =
      if (exception is PlatformException) listOf(exception.code, exception.message, exception.details) else buildThrowableList(exception)
  }
}

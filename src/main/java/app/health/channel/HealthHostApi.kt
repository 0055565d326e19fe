/*
 * Connects Flutter's Dart side to a native health implementation, with one message channel per
 * host method. setUp builds each channel name from a fixed prefix, the method name and an optional
 * suffix. Each handler unpacks the incoming argument list by position and calls the matching
 * HealthHostApi method. It then replies with buildThrowableList on failure or wrapObjectList on
 * success. All channels share one lazily created codec, and calling setUp with a null api clears
 * the same handlers, so a caller must clear with the suffix it registered with.
 */
package app.health.channel

import com.solnotor.health_dart.ApiMessageCodec
import com.solnotor.health_dart.ApiQuantitySample
import com.solnotor.health_dart.ApiSampleType
import com.solnotor.health_dart.ApiUserCharacteristics
import com.solnotor.health_dart.ApiWorkoutSample
import com.solnotor.health_dart.AuthorizationStatus
import com.solnotor.health_dart.BackgroundFrequency
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

/**
 * Host-side API exposed to Flutter through Pigeon message channels.
 *
 * Failures are passed back through `Result` and sent to Flutter as wrapped errors.
 */
@Suppress("EXPERIMENTAL_API_USAGE")
interface HealthHostApi {
  /**
   * The only synchronous method: its handler calls it directly and replies at once, inside a try
   * block that turns any thrown Throwable into an error reply.
   */
  fun isHealthSupported(): Boolean
  /**
   * The result arrives through callback, and the Flutter reply is sent only when callback runs, so
   * every path of an implementation must invoke it.
   */
  fun askUserAuthorizationFor(
      readTypes: List<ApiSampleType>,
      writeTypes: List<ApiSampleType>,
      isBackground: Boolean,
      callback: (Result<Boolean>) -> Unit
  )
  /**
   * The map is keyed by requested type; on success the whole map goes to wrapObjectList, and on
   * failure only the exception goes to buildThrowableList.
   */
  fun getAuthorizationStatusFor(types: List<ApiSampleType>, callback: (Result<Map<ApiSampleType, AuthorizationStatus>>) -> Unit)
  /**
   * startTime, endTime and limit may each be null, since the handler casts them as Long?;
   * includeManual and includeAutomatic are cast as non-null Boolean.
   */
  fun fetchQuantitySamples(types: List<ApiSampleType>, startTime: Long?, endTime: Long?, limit: Long?, includeManual: Boolean, includeAutomatic: Boolean, callback: (Result<List<ApiQuantitySample>>) -> Unit)
  /**
   * Same filters as fetchQuantitySamples without the type list, so each argument sits one position
   * earlier in the incoming message.
   */
  fun fetchWorkouts(startTime: Long?, endTime: Long?, limit: Long?, includeManual: Boolean, includeAutomatic: Boolean, callback: (Result<List<ApiWorkoutSample>>) -> Unit)
  /**
   * The result is a single ApiUserCharacteristics value rather than a list, passed to
   * wrapObjectList as it is on success.
   */
  fun fetchUserCharacteristics(callback: (Result<ApiUserCharacteristics>) -> Unit)
  // Background update observers.
  fun observeSampleTypeChanges(type: ApiSampleType, frequency: BackgroundFrequency, callback: (Result<Boolean>) -> Unit)
  fun stopObservingSampleTypeChanges(type: ApiSampleType, callback: (Result<Unit>) -> Unit)

  companion object {
    // by lazy creates the ApiMessageCodec on first access, then hands that one instance to every
    // channel built in setUp.
    val codec: MessageCodec<Any?> by lazy { ApiMessageCodec() }

    // Registers a handler for every host method, or clears them when api is null.
    @Suppress("LocalVariableName")
    fun setUp(binaryMessenger: BinaryMessenger, api: HealthHostApi?, messageChannelSuffix: String = "") {
      // An empty suffix leaves names unchanged, while a suffix such as "a" yields names ending in
      // ".fetchWorkouts.a"; this lets several api instances register side by side on one
      // messenger.
      val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""

      // Each run block scopes its own channel value, so every method can reuse the same local
      // name.
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.com.solnotor.health_dart.HealthHostApi.isHealthSupported$separatedMessageChannelSuffix", codec)
        if (api != null) channel.setMessageHandler { _, reply -> val wrapped = try { listOf(api.isHealthSupported()) } catch (exception: Throwable) { buildThrowableList(exception) }; reply.reply(wrapped) }
        else channel.setMessageHandler(null)
      }

      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.com.solnotor.health_dart.HealthHostApi.getAuthorizationStatusFor$separatedMessageChannelSuffix", codec)
        // The Dart caller must send the types list as the first element; it is cast without a
        // check, then passed on as the types argument.
        if (api != null) channel.setMessageHandler { message, reply -> val args = message as List<Any?>; val readTypesArg = args[0] as List<ApiSampleType>; api.getAuthorizationStatusFor(readTypesArg) { result: Result<Map<ApiSampleType, AuthorizationStatus>> -> val err = result.exceptionOrNull(); val wrapped = if (err != null) buildThrowableList(err) else wrapObjectList(result.getOrNull()); reply.reply(wrapped) } }
        else channel.setMessageHandler(null)
      }

      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.com.solnotor.health_dart.HealthHostApi.askUserAuthorizationFor$separatedMessageChannelSuffix", codec)
        // Arguments are read by position: 0 holds the read types, 1 the write types, and 2 the
        // background flag.
        if (api != null) channel.setMessageHandler { message, reply -> val args = message as List<Any?>; val readTypesArg = args[0] as List<ApiSampleType>; val writeTypesArg = args[1] as List<ApiSampleType>; val isBackgroundArg = args[2] as Boolean; api.askUserAuthorizationFor(readTypesArg, writeTypesArg, isBackgroundArg) { result: Result<Boolean> -> val err = result.exceptionOrNull(); val wrapped = if (err != null) buildThrowableList(err) else wrapObjectList(result.getOrNull()); reply.reply(wrapped) } }
        else channel.setMessageHandler(null)
      }

      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.com.solnotor.health_dart.HealthHostApi.fetchQuantitySamples$separatedMessageChannelSuffix", codec)
        // Positions 0 through 5 must match the parameter order of fetchQuantitySamples, because
        // only the index ties a value to its parameter.
        if (api != null) channel.setMessageHandler { message, reply -> val args = message as List<Any?>; val types = args[0] as List<ApiSampleType>; val start = args[1] as Long?; val end = args[2] as Long?; val limit = args[3] as Long?; val manual = args[4] as Boolean; val automatic = args[5] as Boolean; api.fetchQuantitySamples(types, start, end, limit, manual, automatic) { result: Result<List<ApiQuantitySample>> -> val err = result.exceptionOrNull(); val wrapped = if (err != null) buildThrowableList(err) else wrapObjectList(result.getOrNull()); reply.reply(wrapped) } }
        else channel.setMessageHandler(null)
      }

      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.com.solnotor.health_dart.HealthHostApi.fetchWorkouts$separatedMessageChannelSuffix", codec)
        if (api != null) channel.setMessageHandler { message, reply -> val args = message as List<Any?>; val start = args[0] as Long?; val end = args[1] as Long?; val limit = args[2] as Long?; val manual = args[3] as Boolean; val automatic = args[4] as Boolean; api.fetchWorkouts(start, end, limit, manual, automatic) { result: Result<List<ApiWorkoutSample>> -> val err = result.exceptionOrNull(); val wrapped = if (err != null) buildThrowableList(err) else wrapObjectList(result.getOrNull()); reply.reply(wrapped) } }
        else channel.setMessageHandler(null)
      }

      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.com.solnotor.health_dart.HealthHostApi.fetchUserCharacteristics$separatedMessageChannelSuffix", codec)
        // The incoming message is discarded, since this method takes no arguments.
        if (api != null) channel.setMessageHandler { _, reply -> api.fetchUserCharacteristics { result: Result<ApiUserCharacteristics> -> val err = result.exceptionOrNull(); val wrapped = if (err != null) buildThrowableList(err) else wrapObjectList(result.getOrNull()); reply.reply(wrapped) } }
        else channel.setMessageHandler(null)
      }

      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.com.solnotor.health_dart.HealthHostApi.observeSampleTypeChanges$separatedMessageChannelSuffix", codec)
        // Expects a two-element list, with the sample type at 0 and the BackgroundFrequency at 1;
        // on success the Boolean result is forwarded unchanged.
        if (api != null) channel.setMessageHandler { message, reply -> val args = message as List<Any?>; val type = args[0] as ApiSampleType; val frequency = args[1] as BackgroundFrequency; api.observeSampleTypeChanges(type, frequency) { result: Result<Boolean> -> val err = result.exceptionOrNull(); val wrapped = if (err != null) buildThrowableList(err) else wrapObjectList(result.getOrNull()); reply.reply(wrapped) } }
        else channel.setMessageHandler(null)
      }

      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.com.solnotor.health_dart.HealthHostApi.stopObservingSampleTypeChanges$separatedMessageChannelSuffix", codec)
        // A Unit result has nothing to send, so success replies with wrapObjectList(null).
        if (api != null) channel.setMessageHandler { message, reply -> val args = message as List<Any?>; val type = args[0] as ApiSampleType; api.stopObservingSampleTypeChanges(type) { result: Result<Unit> -> val err = result.exceptionOrNull(); val wrapped = if (err != null) buildThrowableList(err) else wrapObjectList(null); reply.reply(wrapped) } }
        else channel.setMessageHandler(null)
      }
    }
  }
}

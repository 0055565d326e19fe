package beacon.plugin

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger

/**
 * Dart-side API called from the host through Pigeon message channels
 * (dev.flutter.pigeon.beacon.plugin.FlutterBeaconApi.<method>). Dart replies [] on success or
 * [code, message, details] on failure; no reply at all means the channel is not set up.
 */
class FlutterBeaconApi(private val binaryMessenger: BinaryMessenger) {
  fun onRegionStateChanged(regionId: String, inside: Boolean, callback: (Result<Unit>) -> Unit) =
    send("onRegionStateChanged", listOf(regionId, inside), callback)

  fun onBeaconsRanged(beacons: Map<String, Double>, callback: (Result<Unit>) -> Unit) =
    send("onBeaconsRanged", listOf(beacons), callback)

  private fun send(method: String, arguments: List<Any?>, callback: (Result<Unit>) -> Unit) {
    val channelName = "dev.flutter.pigeon.beacon.plugin.FlutterBeaconApi.$method"
    BasicMessageChannel<Any?>(binaryMessenger, channelName, BeaconHostApi.codec).send(arguments) {
      val reply = it as List<Any?>?
      callback(
        when {
          reply == null -> Result.failure(Exception("channel-error: Unable to establish connection on channel: '$channelName'."))
          reply.size > 1 -> Result.failure(Exception("${reply[0]}: ${reply[1]}"))
          else -> Result.success(Unit)
        }
      )
    }
  }
}

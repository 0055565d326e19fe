package com.solnotor.btle_dart

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger

/**
 * Dart-side API called from the host through Pigeon message channels
 * (dev.flutter.pigeon.com.solnotor.btle_dart.BtleFlutterApi.<method>). Dart replies [] on success
 * or [code, message, details] on failure; no reply means the channel is not set up.
 */
class BtleFlutterApi(private val binaryMessenger: BinaryMessenger) {
  fun updateScanStatus(status: ScanStatus, callback: (Result<Unit>) -> Unit) =
    send("updateScanStatus", listOf(status), callback)

  fun updateFitnessMachineStatus(peripheralId: String, status: FitnessMachineStatusMessage, callback: (Result<Unit>) -> Unit) =
    send("updateFitnessMachineStatus", listOf(peripheralId, status), callback)

  private fun send(method: String, arguments: List<Any?>, callback: (Result<Unit>) -> Unit) {
    val channelName = "dev.flutter.pigeon.com.solnotor.btle_dart.BtleFlutterApi.$method"
    BasicMessageChannel<Any?>(binaryMessenger, channelName, BtleHostApi.codec).send(arguments) {
      val reply = it as List<Any?>?
      callback(
        when {
          reply == null -> Result.failure(FlutterError("channel-error", "Unable to establish connection on channel: '$channelName'."))
          reply.size > 1 -> Result.failure(FlutterError(reply[0] as String, reply[1] as String?, reply[2]))
          else -> Result.success(Unit)
        }
      )
    }
  }
}

package com.solnotor.btle_dart.models

import app.btle.events.parseUartMessage
import com.solnotor.android.sdk.tgbtlekit.endpoints.dumbbells.DumbbellsMovementType
import com.solnotor.android.sdk.tgbtlekit.endpoints.dumbbells.DumbbellsStatusData
import com.solnotor.android.sdk.tgbtlekit.endpoints.uart.UartMessage
import org.json.JSONObject

/**
 * A command for a connected peripheral: {"peripheralId", "command": rawValue, "service": rawValue,
 * "payload"}. The payload is the configuration, movement type or blink mode name, or an object for
 * the OTA update, the UART message and the menu unlock.
 */
class ServiceRequest(val peripheralId: String, val command: BtleServiceCommand, val service: BtleService?, val payload: Any?) {
    companion object {
        fun parse(json: JSONObject): ServiceRequest? {
            val peripheralId = json.optString("peripheralId").ifEmpty { return null }
            val command = BtleServiceCommand.fromRaw(json.optString("command")) ?: return null
            val name = json.optString("payload")
            val body = json.optJSONObject("payload")
            val payload: Any? = when (command) {
                BtleServiceCommand.SET_STATE -> DumbbellsStatusData.Configuration.entries.firstOrNull { it.name == name }
                BtleServiceCommand.SET_TARGET_MOVEMENT -> DumbbellsMovementType.entries.firstOrNull { it.name == name }
                BtleServiceCommand.SET_BLINK_MODE -> DumbbellsBlinkMode.fromRaw(name)
                BtleServiceCommand.OTA_UPDATE_START -> body?.let { OtaUpdateRequest.fromJson(it) }
                BtleServiceCommand.SEND_UART_MESSAGE -> body?.let { UartMessage.parseUartMessage(it) }
                BtleServiceCommand.UNLOCK_SOLNOTOR_MENU -> body?.let { SolnotorMenuUnlockerData.fromJson(it) }
                else -> null
            }
            return ServiceRequest(peripheralId, command, BtleService.fromRaw(json.optString("service")), payload)
        }
    }
}

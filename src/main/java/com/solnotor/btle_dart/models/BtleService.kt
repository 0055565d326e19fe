/*
 * Names the device services, service events, request commands and dumbbell blink modes that Dart
 * refers to by string. Each enum maps a wire string to an entry. fromRaw looks up an entry by that
 * string and returns null for an unknown or null string, so ServiceConfiguration.parse and
 * ServiceRequest.parse can reject the input. BtleService also pairs each name with a GATT service
 * UUID taken from the device libraries.
 */
package com.solnotor.btle_dart.models

import app.equipment.EquipmentService
import ble.endpoints.BleUuids
import ble.endpoints.HeartRateService
import ble.endpoints.OtaUuids
import bodycomposition.service.BodyCompositionService
import com.solnotor.android.sdk.tgbtlekit.endpoints.dumbbells.DumbbellsUuids
import com.solnotor.android.sdk.tgbtlekit.endpoints.uart.UartUuids
import java.util.UUID
import solnotor.fitness.endpoint.FitnessUuids

/** The device services Dart asks for, by the name Dart uses and the GATT service UUID. */
enum class BtleService(val rawValue: String, val identifier: UUID) {
    BODY_COMPOSITION("bodyComposition", BodyCompositionService.SERVICE),
    DUMBBELLS("dumbbells", DumbbellsUuids.serviceUuid),
    /**
     * All of these UUIDs, including the one from this function call, are evaluated once when the
     * enum class is first loaded.
     */
    FITNESS_MACHINE("fitnessMachine", FitnessUuids.serviceUuid()),
    HEART_RATE("heartRate", HeartRateService.SERVICE_UUID),
    OTA_UPDATE("otaUpdate", OtaUuids.baseUuid),
    UART("uart", UartUuids.serviceUuid),
    UNITY_LOGIN("unityLogin", EquipmentService.serviceUuid),
    SOLNOTOR_MENU_UNLOCKER("solnotorMenuUnlocker", BleUuids.serviceUuid);

    companion object {
        /**
         * The match is exact and case-sensitive, so "HeartRate" finds nothing and gives null, and
         * so does a null string.
         */
        fun fromRaw(rawValue: String?) = entries.firstOrNull { it.rawValue == rawValue }
    }
}

/** What a service event sent to Dart carries. */
enum class BtleServiceEvent(val rawValue: String) {
    /**
     * These strings are only read through rawValue; no lookup from a string is defined for this
     * enum.
     */
    BODY_COMPOSITION_MEASUREMENT("bodyCompositionMeasurement"),
    DUMBBELLS_CALIBRATION_DATA("dumbbellsCalibrationData"),
    DUMBBELLS_REPETITION_DATA("dumbbellsRepetitionData"),
    DUMBBELLS_STATUS("dumbbellsStatus"),
    FITNESS_MACHINE_DATA("fitnessMachineData"),
    FITNESS_MACHINE_PHYSICAL_SENSOR_DATA("fitnessMachinePhysicalSensorData"),
    HEART_RATE_MEASUREMENT("heartRateMeasurement"),
    OTA_UPDATE_DATA("otaUpdateData"),
    STATISTIC_DATA("statisticData"),
    UART_MESSAGE("uartMessage"),
}

/** The commands of the "request" method. */
enum class BtleServiceCommand(val rawValue: String) {
    GET_STATE("getState"),
    SET_STATE("setState"),
    SET_TARGET_MOVEMENT("setTargetMovement"),
    SET_BLINK_MODE("setBlinkMode"),
    RESET_REPETITIONS("resetRepetitions"),
    OTA_UPDATE_START("otaUpdateStart"),
    OTA_UPDATE_ABORT("otaUpdateAbort"),
    REBOOT("reboot"),
    SEND_UART_MESSAGE("sendUartMessage"),
    READ_STATS("readStats"),
    UNLOCK_SOLNOTOR_MENU("unlockSolnotorMenu");

    companion object {
        fun fromRaw(rawValue: String?) = entries.firstOrNull { it.rawValue == rawValue }
    }
}

enum class DumbbellsBlinkMode(val rawValue: String) {
    /**
     * This fromRaw matches the lowercase rawValue, whereas ServiceRequest.parse matches the other
     * payload enums by entry name. For example, "white" finds WHITE here, but "WHITE" does not.
     */
    OFF("off"), WHITE("white"), AMBER("amber");

    companion object {
        fun fromRaw(rawValue: String?) = entries.firstOrNull { it.rawValue == rawValue }
    }
}

enum class JoystickPosition {
    UP, DOWN, IDLE;

    companion object
}

enum class JoystickType { LEFT, RIGHT, UNKNOWN }

/** Something that belongs to one device service. */
abstract class BtleServiceSource {
    /**
     * Each subclass fixes the one service it belongs to.
     */
    abstract val service: BtleService
}

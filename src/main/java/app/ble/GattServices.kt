package app.ble

import android.bluetooth.BluetoothGattService

import app.btle.events.Peripheral

import app.equipment.EquipmentService

import com.solnotor.android.sdk.tgbtlekit.endpoints.dumbbells.DumbbellsUuids
import com.solnotor.android.sdk.tgbtlekit.endpoints.uart.UartUuids

import ble.endpoints.HeartRateService
import ble.endpoints.OtaUuids

import solnotor.fitness.endpoint.FitnessUuids

/**
 * Short name for a discovered [BluetoothGattService], or `null` when
 * the service is not one of the known ones.
 *
 * @return a short key for the service, or `null` when unknown.
 */
internal fun BluetoothGattService.serviceLabel(): String? {
    // Unlike endpointFor, OTA is matched on OtaUuids.baseUuid, EquipmentService is recognised, and
    // battery or device information give null.
    return when (val uuid = this.uuid) {
        HeartRateService.SERVICE_UUID -> "heartRate"
        FitnessUuids.serviceUuid() -> "fitnessMachine"
        DumbbellsUuids.serviceUuid -> "dumbbells"
        EquipmentService.serviceUuid -> "unityLogin"
        OtaUuids.baseUuid -> "otaUpdate"
        UartUuids.serviceUuid -> "uart"
        else -> null
    }
}

/**
 * Copy of this map with the peripheral's id added under `peripheralId`.
 */
internal fun Map<String, Any?>.withPeripheralId(peripheral: Peripheral): Map<String, Any?> {
    // An existing peripheralId entry is replaced, and the receiver map is left unchanged.
    return this + mapOf("peripheralId" to peripheral.id)
}

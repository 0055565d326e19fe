/*
 * Reads the device information service. On service discovery it records which of the six wanted
 * characteristics the peripheral offers. As each value arrives, it strips zero bytes, stores the
 * text in the shared DeviceInformation and crosses that UUID off the pending list. When the list
 * empties, it broadcasts the address and the collected fields as JSON. handleServices must run
 * before the values arrive; otherwise the list is already empty at each value, and every value
 * sends its own broadcast.
 */
package ble.endpoints

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.content.Context
import android.content.Intent
import ble.peripheral.BroadcastSender
import gatt.BleGattCallback
import java.util.UUID

class DeviceInformationEndpoint() : BleGattCallback() {

    override fun getIdentifier(): UUID = DeviceInformationService.SERVICE_UUID

    //region vars

    val deviceInformation = DeviceInformation()

    /**
     * UUIDs that still await a value: handleServices fills this list and handleValue shrinks it.
     */
    val pendingCharacteristics = mutableListOf<UUID>()

    //endregion

    //region BleGattCallback

    override fun handleServices(
        characteristics: List<BluetoothGattCharacteristic>,
        peripheral: BluetoothDevice,
        service: BluetoothGattService,
        context: Context,
        error: Error?
    ) {
        // Keeps only the characteristics listed in getCharacteristicUuids(). A second discovery adds the UUIDs
        // again, and remove drops one copy per value.
        pendingCharacteristics.addAll(characteristics.map { it.uuid }.filter { getCharacteristicUuids().contains(it) })
    }

    override fun handleValue(
        characteristic: BluetoothGattCharacteristic,
        peripheral: BluetoothDevice,
        value: ByteArray,
        context: Context,
        error: Error?
    ) {
        // Removes one matching entry. A UUID that is not in the list, or is read a second time,
        // leaves the list unchanged.
        pendingCharacteristics.remove(characteristic.uuid)
        // Drops every zero byte wherever it sits, not only trailing ones, before decoding as
        // UTF-8; bytes 41 00 42 00 give "AB".
        val readTrim = value.filter { it != 0.toByte() }.toByteArray()
        val readStr = readTrim.decodeToString()

        with(characteristic.uuid) {
            // A UUID outside the six matches no branch, since the when has no else, so no field
            // changes.
            when (this) {
                DeviceInformationService.DeviceInformationCharacteristics.FIRMWARE_REVISION_UUID -> deviceInformation.firmwareRevision = readStr
                DeviceInformationService.DeviceInformationCharacteristics.HARDWARE_REVISION_UUID -> deviceInformation.hardwareRevision = readStr
                DeviceInformationService.DeviceInformationCharacteristics.MANUFACTURER_NAME_UUID -> deviceInformation.manufacturerName = readStr
                DeviceInformationService.DeviceInformationCharacteristics.SOFTWARE_REVISION_UUID -> deviceInformation.softwareRevision = readStr
                DeviceInformationService.DeviceInformationCharacteristics.SERIAL_NUMBER_UUID -> deviceInformation.serialNumber = readStr
                DeviceInformationService.DeviceInformationCharacteristics.MODEL_NUMBER_UUID -> deviceInformation.modelNumber = readStr
            }
        }
        
        // Fires once the last discovered characteristic has been read; with three offered, the
        // broadcast follows the third value. The same deviceInformation object is reused, so later
        // reads overwrite fields rather than starting fresh.
        if (pendingCharacteristics.isEmpty())
            BroadcastSender.send(
                context, Intent("deviceInformationUpdated").apply {
                    putExtra("BluetoothDevice", peripheral.address)
                    putExtra("deviceInformation", deviceInformation.toJson)
                }
            )
        
    }

    //endregion

    //region BleGattCallback

    override fun getCharacteristicUuids(): List<UUID> = DeviceInformationService.DeviceInformationCharacteristics.run {
        listOf(
            MODEL_NUMBER_UUID,
            SERIAL_NUMBER_UUID,
            FIRMWARE_REVISION_UUID,
            HARDWARE_REVISION_UUID,
            SOFTWARE_REVISION_UUID,
            MANUFACTURER_NAME_UUID
        )
    }

    /**
     * Leaves deviceInformation and pendingCharacteristics as they are.
     */
    override fun reset() {}

    //endregion

}

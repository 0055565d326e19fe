/*
 * Handles values of the battery level characteristic under the battery service. Each value is
 * parsed as an unsigned byte, kept as the latest measurement and broadcast with the peripheral's
 * address. getIdentifier and getCharacteristicUuids name the one service and the one
 * characteristic this endpoint covers.
 */
package ble.endpoints

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.content.Intent
import ble.peripheral.BroadcastSender
import gatt.BleGattCallback
import java.util.UUID

class BatteryLevelEndpoint : BleGattCallback() {

    override fun getIdentifier(): UUID = BatteryService.SERVICE_UUID

    override fun getCharacteristicUuids(): List<UUID> = listOf(BatteryService.BatteryLevelCharacteristics.LEVEL_UUID)

    //region vars

    var latestMeasurement: BatteryLevelMeasurement? = null

    //endregion

    //region BleGattCallback

    override fun handleValue(
        characteristic: BluetoothGattCharacteristic,
        peripheral: BluetoothDevice,
        value: ByteArray,
        context: Context,
        error: Error?
    ) {
        // Reads the first byte of the characteristic's stored value as unsigned 8-bit, so 0x64
        // gives 100.
        val batteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0)
        BatteryLevelMeasurement(batteryLevel).let {
            latestMeasurement = it
            // Receivers get the level as JSON under battMeasurement, e.g. {"level":100}, with the
            // device address under BluetoothDevice.
            BroadcastSender.send(
                context, Intent("battLevelDidUpdate").apply {
                    putExtra("BluetoothDevice", peripheral.address)
                    putExtra("battMeasurement", it.toJson)
                }
            )
        }
    }

    //endregion

    //region BleGattCallback

    override fun reset() {}

    //endregion

}

/*
 * Handles heart rate values. A measurement value is parsed by its flags byte into the latest
 * HeartRateMeasurement. A body sensor location byte is mapped to a BodySensorLocation entry. Each
 * result is then broadcast with the peripheral's address. The two characteristics are told apart
 * by UUID; any other UUID is only logged.
 */
package ble.endpoints

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.content.Intent
import android.util.Log
import ble.peripheral.BroadcastSender
import gatt.BleGattCallback
import com.solnotor.android.sdk.tgbtlekit.endpoints.BodySensorLocation
import java.util.UUID

class HeartRateEndpoint : BleGattCallback() {

    override fun getIdentifier(): UUID = HeartRateService.SERVICE_UUID

    //region vars

    var latestMeasurement: HeartRateMeasurement? = null

    /**
     * Set to null when the received byte has no matching entry.
     */
    var bodySensorLocation: BodySensorLocation? = null

    //endregion

    //region BleGattCallback

    override fun handleValue(
        characteristic: BluetoothGattCharacteristic,
        peripheral: BluetoothDevice,
        value: ByteArray,
        context: Context,
        error: Error?
    ) {
        Log.d("HeartRateEndpoint", "characteristic ${characteristic.uuid} - $value")

        when (characteristic.uuid) {
            HeartRateService.HeartRateCharacteristics.HEART_RATE_MEASUREMENT_UUID -> {
                // Bit 0 of the flags byte gives the value's width: UINT16 if set, otherwise UINT8.
                val intFormat = if ((value[0].toInt() and 0x01) != 0) {
                    BluetoothGattCharacteristic.FORMAT_UINT16
                } else BluetoothGattCharacteristic.FORMAT_UINT8

                // Reads from offset 1, just past the flags byte, in the width chosen above. Flags
                // 0x01 then bytes 0x48 0x00 give 72 little-endian, and flags 0x00 then 0x48 also
                // give 72. Only the rate is taken; contact and energy stay null.
                val heartRate = characteristic.getIntValue(intFormat, 1)!!

                latestMeasurement = HeartRateMeasurement(heartRate)
                // The measurement goes out as JSON under hrMeasurement, e.g. {"heartRate":72},
                // since Gson skips the null fields.
                BroadcastSender.send(
                    context, Intent("hrDidUpdate").apply {
                        putExtra("BluetoothDevice", peripheral.address)
                        putExtra("hrMeasurement", latestMeasurement?.toJson)
                    }
                )
            }

            HeartRateService.HeartRateCharacteristics.BODY_SENSOR_LOCATION_UUID -> {
                // An empty value is ignored: no state changes and nothing is broadcast.
                value.getOrNull(0)?.run {
                    // The byte is sign-extended, then used as an index into the enum's declaration
                    // order, so 0x01 gives the second entry. Indexes past the end, and bytes 0x80
                    // and above (which become negative), give null, and that null is still
                    // broadcast.
                    bodySensorLocation = BodySensorLocation.entries.getOrNull(this.toUInt().toInt())
                    BroadcastSender.send(
                        context, Intent("com.solnotor.heartrate.bodySensorLocationDidUpdate").apply {
                            putExtra("BluetoothDevice", peripheral.address)
                            putExtra("bodySensorLocation", bodySensorLocation?.toJson())
                        }
                    )
                }
            }
        }
    }

    //endregion

    //region BleGattCallback

    override fun getCharacteristicUuids(): List<UUID> = HeartRateService.HeartRateCharacteristics.run {
        listOf(
            HEART_RATE_MEASUREMENT_UUID,
            BODY_SENSOR_LOCATION_UUID
        )
    }

    /**
     * Keeps latestMeasurement and bodySensorLocation as they are.
     */
    override fun reset() {}

    //endregion

}

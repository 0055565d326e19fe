/*
 * Describes one GATT operation: its type plus an optional characteristic, value bytes and integer
 * extra.
 */
package ble.peripheral

import android.bluetooth.BluetoothGattCharacteristic
import com.solnotor.android.sdk.tgbtlekit.GattOperationType

class GattOperation(
    val operationType: GattOperationType,
    val characteristic: BluetoothGattCharacteristic? = null,
    val value: ByteArray? = null,
    val extra: Int? = null,
)

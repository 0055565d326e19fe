package gatt

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.content.Context
import ble.peripheral.GattOperation
import java.util.UUID

/**
 * One GATT service of a peripheral, as BtlePeripheralProxy drives it: the proxy routes the
 * service's discovery, values and write results here, and queues the operations the endpoint asks
 * for through operationCallback.
 */
abstract class BleGattCallback {
    /** Queues a GATT operation on the proxy; null until the proxy registers this endpoint. */
    protected var operationCallback: ((GattOperation) -> Unit)? = null
        private set

    fun setRequestCallback(callback: (GattOperation) -> Unit) {
        operationCallback = callback
    }

    /** The service UUID; the proxy hands this endpoint the results of that service. */
    abstract fun getIdentifier(): UUID

    /** The characteristics of the service this endpoint handles. */
    abstract fun getCharacteristicUuids(): List<UUID>

    open fun handleServices(
        characteristics: List<BluetoothGattCharacteristic>,
        peripheral: BluetoothDevice,
        service: BluetoothGattService,
        context: Context,
        error: Error?
    ) {}

    /** A value read or notified. */
    open fun handleValue(
        characteristic: BluetoothGattCharacteristic,
        peripheral: BluetoothDevice,
        value: ByteArray,
        context: Context,
        error: Error?
    ) {}

    open fun handleWriteResult(characteristic: BluetoothGattCharacteristic, peripheral: BluetoothDevice, context: Context, error: Error?) {}

    /** The characteristic's notifications or indications were switched on. */
    open fun handleDescriptorWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, peripheral: BluetoothDevice, error: Error?) {}

    open fun needsRead(characteristic: BluetoothGattCharacteristic) = characteristic.uuid in getCharacteristicUuids()

    open fun needsDescriptorWrite(characteristic: BluetoothGattCharacteristic) = characteristic.uuid in getCharacteristicUuids()

    open fun onServiceDiscoveryDone() {}

    open fun reset() {}
}

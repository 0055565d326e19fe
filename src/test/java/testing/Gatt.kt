/*
 * Drives the app's BtlePeripheralProxy as a connected BLE peripheral would, over a Robolectric
 * BluetoothGatt. The constructor makes the proxy the shadow gatt's callback and makes the given
 * services discoverable. connect then hands the proxy its endpoints and a connected state change.
 * After that, notify and read put bytes into a characteristic and call the matching proxy
 * callback. Each of these idles the main looper before returning, so work posted there has run
 * when the test checks, for instance with broadcasts.
 */
package testing

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.content.Context
import ble.peripheral.BtlePeripheralProxy
import ble.peripheral.GattUuids
import gatt.BleGattCallback
import java.util.UUID
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowLooper

/** Plays a peripheral over Robolectric's BluetoothGatt: its services, and the bytes it sends. */
class Peripheral(private val context: Context, vararg services: BluetoothGattService) {
    /**
     * A fixed, well-formed MAC address; getRemoteDevice throws IllegalArgumentException for a
     * malformed one.
     */
    val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")!!
    val gatt: BluetoothGatt = ShadowBluetoothGatt.newInstance(device)
    val proxy = BtlePeripheralProxy(context, null)

    init {
        // The shadow reports gatt events, such as the result of service discovery, to this
        // callback, so it has to be set before connect.
        shadowOf(gatt).setGattCallback(proxy)
        services.forEach { shadowOf(gatt).addDiscoverableService(it) }
    }

    /** Registers the endpoints, connects and runs service discovery. */
    fun connect(vararg endpoints: BleGattCallback): Peripheral {
        // Endpoints are registered before the connection event below, so the proxy already holds
        // them when it handles that event.
        proxy.registerEndpoints(endpoints.toList())
        // The callback is called directly, as the Bluetooth stack would call it; the shadow gatt
        // itself is never asked to connect.
        proxy.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        ShadowLooper.idleMainLooper()
        return this
    }

    fun notify(characteristic: BluetoothGattCharacteristic, vararg bytes: Int) {
        // Each Int keeps only its low 8 bits, so callers can write unsigned byte values: 0xFF and
        // -1 both give the byte -1.
        characteristic.value = bytes.map { it.toByte() }.toByteArray()
        proxy.onCharacteristicChanged(gatt, characteristic)
        ShadowLooper.idleMainLooper()
    }

    fun read(characteristic: BluetoothGattCharacteristic, bytes: ByteArray) {
        characteristic.value = bytes
        // A read always reports GATT_SUCCESS; the bytes are set on the characteristic first,
        // because the callback reads them from it.
        proxy.onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_SUCCESS)
        ShadowLooper.idleMainLooper()
    }

    /** The JSON extra of each broadcast the app sent with this action, in order. */
    fun broadcasts(action: String, extra: String): List<JSONObject> =
        shadowOf(context as android.app.Application).broadcastIntents.filter { it.action == action }
            .map { JSONObject(it.getStringExtra(extra)!!) }

    companion object {
        /**
         * Defaults to a notify-only characteristic with read permission.
         */
        fun characteristic(uuid: UUID, properties: Int = BluetoothGattCharacteristic.PROPERTY_NOTIFY) =
            BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_READ).apply {
                // Each characteristic gets a client configuration descriptor, which a client
                // writes to turn notifications on.
                addDescriptor(BluetoothGattDescriptor(GattUuids.clientConfigUuid, BluetoothGattDescriptor.PERMISSION_WRITE))
            }

        /**
         * Always a primary service, holding the given characteristics in order.
         */
        fun service(uuid: UUID, vararg characteristics: BluetoothGattCharacteristic) =
            BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { characteristics.forEach { addCharacteristic(it) } }
    }
}


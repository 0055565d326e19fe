package testing

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.location.LocationManager
import com.solnotor.btle_dart.BtleHostApi
import io.flutter.plugin.common.JSONMethodCodec
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * Starts the app with Bluetooth and location on and their permissions granted, and plays Dart
 * towards the BLE plugin and the platform towards it: advertisements, connections, GATT bytes.
 */
class BtleHost {
    val context = RuntimeEnvironment.getApplication()
    val adapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    val activity: android.app.Activity
    val dart: Dart
    private val events: List<Any?>

    init {
        shadowOf(context).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            "com.solnotor.tgapp.BLE_DATA_BROADCAST",
        )
        shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLocationEnabled(true)
        shadowOf(adapter).setEnabled(true)
        activity = startMainActivity()
        dart = Dart((activity as com.example.technogymapp.MainActivity).flutterEngine)
        events = dart.listen("com.solnotor.btle/events", JSONMethodCodec.INSTANCE)
    }

    fun call(method: String, arguments: Any?) = dart.invoke("com.solnotor.btle/channel", method, arguments, JSONMethodCodec.INSTANCE)

    /** Sends a request for a peripheral ("request" method); the reply is whether it was done. */
    fun request(peripheralId: String, command: String, service: String? = null, payload: Any? = null) =
        call("request", JSONObject().put("peripheralId", peripheralId).put("command", command).put("service", service).put("payload", payload))

    /** Sends the request now; the returned function waits for its reply. */
    fun startRequest(peripheralId: String, command: String, service: String? = null, payload: Any? = null) =
        dart.start("com.solnotor.btle/channel", "request", JSONObject().put("peripheralId", peripheralId).put("command", command).put("service", service).put("payload", payload), JSONMethodCodec.INSTANCE)

    fun host(method: String, vararg arguments: Any?) =
        dart.startSend("dev.flutter.pigeon.com.solnotor.btle_dart.BtleHostApi.$method", arguments.toList(), BtleHostApi.codec)

    /** The events Dart got with this name, as their payloads. */
    fun events(name: String) = events.map { it as JSONArray }.filter { it.getString(0) == name }.map { it.getJSONObject(1) }

    /** The data of the serviceData events of this service and event. */
    fun serviceData(service: String, event: String) =
        events("serviceData").filter { it.getString("service") == service && it.getString("event") == event }.map { it.get("data") }

    fun startScan(vararg services: JSONObject) = call("startScan", JSONArray(services.toList()))

    /** Connects to a scanned device that has these services, as Dart's connect does. */
    fun connect(device: BluetoothDevice, vararg services: BluetoothGattService): BluetoothGatt {
        val connected = host("connect", device.address)
        val gatt = shadowOf(device).bluetoothGatts.single()
        services.forEach { shadowOf(gatt).addDiscoverableService(it) }
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        check(connected() == listOf(true)) { "not connected" }
        return gatt
    }

    fun notify(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, vararg bytes: Int) {
        characteristic.value = bytes.map { it.toByte() }.toByteArray()
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic)
        ShadowLooper.idleMainLooper()
    }

    companion object {
        /** An advertisement of a device (with its name, if given): flags, one 16-bit or 128-bit service UUID, and optional service data. */
        fun advertise(address: String, serviceUuid: java.util.UUID, serviceData: ByteArray = byteArrayOf(), name: String? = null): BluetoothDevice {
            val adapter = BluetoothAdapter.getDefaultAdapter()
            val device = adapter.getRemoteDevice(address)
            name?.let { shadowOf(device).setName(it) }
            val short = (serviceUuid.mostSignificantBits ushr 32).toInt()
            val isSig = serviceUuid.toString().endsWith("-0000-1000-8000-00805f9b34fb")
            val uuid = if (isSig) byteArrayOf(short.toByte(), (short shr 8).toByte())
            else java.nio.ByteBuffer.allocate(16).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                .putLong(serviceUuid.leastSignificantBits).putLong(serviceUuid.mostSignificantBits).array()
            var bytes = byteArrayOf(2, 0x01, 0x06, (1 + uuid.size).toByte(), if (isSig) 0x03 else 0x07) + uuid
            if (serviceData.isNotEmpty()) bytes += byteArrayOf((3 + serviceData.size).toByte(), 0x16) + uuid.copyOfRange(0, 2) + serviceData
            // The platform hands each advertisement to the scan callbacks registered with it.
            val result = ScanResult(device, ScanRecord.parseFromBytes(bytes), -60, 0)
            shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
            ShadowLooper.idleMainLooper()
            return device
        }
    }
}

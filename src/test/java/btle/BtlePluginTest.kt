package btle

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.location.LocationManager
import ble.endpoints.BatteryService
import ble.endpoints.DeviceInformationService
import ble.endpoints.HeartRateService
import com.solnotor.btle_dart.BtleHostApi
import com.solnotor.btle_dart.FitnessMachineCommand
import com.solnotor.btle_dart.FitnessMachineControlRequest
import com.solnotor.btle_dart.FitnessMachineControlResponse
import io.flutter.plugin.common.JSONMethodCodec
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import solnotor.fitness.endpoint.FitnessUuids
import testing.Dart
import testing.Peripheral.Companion.characteristic
import testing.Peripheral.Companion.service
import testing.awaitTrue
import testing.startMainActivity

/** The BLE plugin as Dart drives it, over Robolectric's Bluetooth with advertisements and GATT bytes built by hand. */
@RunWith(RobolectricTestRunner::class)
class BtlePluginTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var dart: Dart
    private lateinit var events: List<Any?>
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val heartRate = characteristic(HeartRateService.HeartRateCharacteristics.HEART_RATE_MEASUREMENT_UUID)
    private val treadmill = characteristic(FitnessUuids.Characteristics.treadmillData())
    private val controlPoint = characteristic(FitnessUuids.Characteristics.controlPoint(), BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_INDICATE)
    private val model = characteristic(DeviceInformationService.DeviceInformationCharacteristics.MODEL_NUMBER_UUID, BluetoothGattCharacteristic.PROPERTY_READ).apply { value = "T-100".toByteArray() }
    private val battery = characteristic(BatteryService.BatteryLevelCharacteristics.LEVEL_UUID, BluetoothGattCharacteristic.PROPERTY_READ).apply { value = byteArrayOf(64) }

    @Before
    fun startTheApp() {
        shadowOf(context).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            "com.solnotor.tgapp.BLE_DATA_BROADCAST",
        )
        shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLocationEnabled(true)
        shadowOf(adapter).setEnabled(true)
        dart = Dart(startMainActivity().flutterEngine)
        events = dart.listen("com.solnotor.btle/events", JSONMethodCodec.INSTANCE)
    }

    private fun call(method: String, arguments: Any?) = dart.invoke("com.solnotor.btle/channel", method, arguments, JSONMethodCodec.INSTANCE)

    private fun host(method: String, vararg arguments: Any?) =
        dart.startSend("dev.flutter.pigeon.com.solnotor.btle_dart.BtleHostApi.$method", arguments.toList(), BtleHostApi.codec)

    /** The events Dart got with this name, as their payloads. */
    private fun events(name: String) =
        events.map { it as JSONArray }.filter { it.getString(0) == name }.map { it.getJSONObject(1) }

    /** An advertisement: flags, one 16-bit service UUID, and optional service data for it. */
    private fun advertise(address: String, service: Int, serviceData: ByteArray = byteArrayOf()): BluetoothDevice {
        val device = adapter.getRemoteDevice(address)
        val uuid = byteArrayOf(service.toByte(), (service shr 8).toByte())
        var bytes = byteArrayOf(2, 0x01, 0x06, 3, 0x03) + uuid
        if (serviceData.isNotEmpty()) bytes += byteArrayOf((3 + serviceData.size).toByte(), 0x16) + uuid + serviceData
        // The platform hands each advertisement to the scan callbacks registered with it.
        val result = ScanResult(device, ScanRecord.parseFromBytes(bytes), -60, 0)
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
        ShadowLooper.idleMainLooper()
        return device
    }

    private fun scanAndConnect(): Pair<BluetoothDevice, BluetoothGatt> {
        val services = JSONArray().put(JSONObject().put("service", "heartRate")).put(JSONObject().put("service", "fitnessMachine"))
        assertEquals(true, call("startScan", services))
        // A treadmill: Fitness Machine service data with the treadmill bit set.
        val machine = advertise("00:11:22:33:44:01", 0x1826, byteArrayOf(0x01, 0x01, 0x00))
        advertise("00:11:22:33:44:02", 0x180D)

        val connected = host("connect", machine.address)
        val gatt = shadowOf(machine).bluetoothGatts.single()
        shadowOf(gatt).addDiscoverableService(service(FitnessUuids.serviceUuid(), treadmill, controlPoint))
        shadowOf(gatt).addDiscoverableService(service(HeartRateService.SERVICE_UUID, heartRate))
        shadowOf(gatt).addDiscoverableService(service(BatteryService.SERVICE_UUID, battery))
        shadowOf(gatt).addDiscoverableService(service(DeviceInformationService.SERVICE_UUID, model))
        shadowOf(machine).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        assertEquals(listOf(true), connected())
        return machine to gatt
    }

    private fun BluetoothGatt.notify(characteristic: BluetoothGattCharacteristic, vararg bytes: Int) {
        characteristic.value = bytes.map { it.toByte() }.toByteArray()
        shadowOf(this).gattCallback.onCharacteristicChanged(this, characteristic)
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun scansConnectsAndStreamsTheDecodedServiceData() {
        val (machine, gatt) = scanAndConnect()

        assertEquals(listOf("00:11:22:33:44:01", "00:11:22:33:44:02"), events("didDiscoverPeripheral").map { it.getString("id") })
        assertEquals("treadmill", events("didDiscoverPeripheral").first().getJSONObject("advertisementData").getString("fitnessMachineClass"))
        assertEquals(listOf(machine.address), events("peripheralDidConnect").map { it.getString("id") })
        awaitTrue("the battery level") { events("batteryLevel").isNotEmpty() }
        assertEquals(64, events("batteryLevel").single().getInt("level"))
        awaitTrue("the device information") { events("deviceInfo").isNotEmpty() }
        assertEquals("T-100", events("deviceInfo").single().getString("modelNumber"))
        assertEquals(setOf("fitnessMachine", "heartRate"), events("supportedServices").last().getString("services").split(",").toSet())

        gatt.notify(heartRate, 0x00, 72)
        gatt.notify(treadmill, 0x04, 0x00, 0x1A, 0x04, 0xD2, 0x04, 0x00)

        val data = events("serviceData")
        assertEquals(72, data.single { it.getString("service") == "heartRate" }.getJSONObject("data").getInt("heartRate"))
        val sample = data.single { it.getString("service") == "fitnessMachine" }.getJSONObject("data")
        assertEquals(10.5, sample.getDouble("speed"), 1e-9)
        assertEquals(1234, sample.getInt("distance"))
        assertEquals(machine.address, sample.let { data.last().getString("peripheralId") })

        host("disconnect", machine.address)()
        shadowOf(machine).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(machine.address), events("peripheralDidDisconnect").map { it.getString("id") })
    }

    @Test
    fun aControlRequestIsAnsweredWithTheMachinesResponse() {
        val (machine, gatt) = scanAndConnect()

        val response = host("sendFitnessMachineControlRequest", machine.address, FitnessMachineControlRequest(FitnessMachineCommand.SET_TARGET_SPEED, 10.5))
        awaitTrue("the command is written") { shadowOf(gatt).latestWrittenBytes?.firstOrNull() == 0x02.toByte() }
        gatt.notify(controlPoint, 0x80, 0x02, 0x01)

        assertEquals(listOf(FitnessMachineControlResponse.SUCCESS), response())
    }

    @Test
    fun badRequestsAreAnsweredFalse() {
        scanAndConnect()
        val unknownPeripheral = JSONObject().put("peripheralId", "00:00:00:00:00:00").put("command", "getState").put("service", "dumbbells")

        assertEquals(false, call("request", unknownPeripheral))
        assertEquals(false, call("request", JSONObject().put("peripheralId", "00:11:22:33:44:01").put("command", "fly")))
        assertEquals(listOf(false), host("connect", "00:00:00:00:00:09")())
    }
}

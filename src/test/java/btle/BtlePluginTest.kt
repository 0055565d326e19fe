/*
 * Runs the BLE plugin end to end on Robolectric's Bluetooth. BtleHost starts a scan with Dart's
 * configuration, advertises hand-built devices, connects one with the given GATT services and lets
 * a test notify raw bytes. events collects, by name, what the plugin sent to Dart. Every test
 * starts with scanAndConnect, so each works on the same discovered and connected treadmill before
 * making requests or notifying data.
 */
package btle

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import ble.endpoints.BatteryService
import ble.endpoints.DeviceInformationService
import ble.endpoints.HeartRateService
import com.solnotor.btle_dart.FitnessMachineCommand
import com.solnotor.btle_dart.FitnessMachineControlRequest
import com.solnotor.btle_dart.FitnessMachineControlResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import solnotor.fitness.endpoint.FitnessUuids
import testing.BtleHost
import testing.Peripheral.Companion.characteristic
import testing.Peripheral.Companion.service
import testing.awaitTrue

/** The BLE plugin as Dart drives it, over Robolectric's Bluetooth with advertisements and GATT bytes built by hand. */
@RunWith(RobolectricTestRunner::class)
class BtlePluginTest {
    private val btle = BtleHost()
    private val heartRate = characteristic(HeartRateService.HeartRateCharacteristics.HEART_RATE_MEASUREMENT_UUID)
    private val treadmill = characteristic(FitnessUuids.Characteristics.treadmillData())
    private val controlPoint = characteristic(FitnessUuids.Characteristics.controlPoint(), BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_INDICATE)
    /**
     * The trailing NUL is dropped when decoding, so the event reports the bare model string.
     */
    private val model = characteristic(DeviceInformationService.DeviceInformationCharacteristics.MODEL_NUMBER_UUID, BluetoothGattCharacteristic.PROPERTY_READ).apply { value = "T-100\u0000".toByteArray() }
    private val battery = characteristic(BatteryService.BatteryLevelCharacteristics.LEVEL_UUID, BluetoothGattCharacteristic.PROPERTY_READ).apply { value = byteArrayOf(64) }

    private fun events(name: String) = btle.events(name)

    private fun scanAndConnect(): Pair<BluetoothDevice, BluetoothGatt> {
        // One scan with two service configurations; both advertised devices must then be
        // discovered.
        assertEquals(true, btle.startScan(JSONObject().put("service", "heartRate"), JSONObject().put("service", "fitnessMachine")))
        // A treadmill: Fitness Machine service data with the treadmill bit set.
        val machine = BtleHost.advertise("00:11:22:33:44:01", FitnessUuids.serviceUuid(), byteArrayOf(0x01, 0x01, 0x00))
        // This device is discovered but never connected, so every later connection and data event
        // belongs to the treadmill.
        BtleHost.advertise("00:11:22:33:44:02", HeartRateService.SERVICE_UUID)

        val gatt = btle.connect(
            machine,
            service(FitnessUuids.serviceUuid(), treadmill, controlPoint),
            service(HeartRateService.SERVICE_UUID, heartRate),
            service(BatteryService.SERVICE_UUID, battery),
            service(DeviceInformationService.SERVICE_UUID, model),
        )
        return machine to gatt
    }

    private fun BluetoothGatt.notify(characteristic: BluetoothGattCharacteristic, vararg bytes: Int) = btle.notify(this, characteristic, *bytes)

    @Test
    fun scansConnectsAndStreamsTheDecodedServiceData() {
        val (machine, gatt) = scanAndConnect()

        // Discovery events keep the order of the advertisements.
        assertEquals(listOf("00:11:22:33:44:01", "00:11:22:33:44:02"), events("didDiscoverPeripheral").map { it.getString("id") })
        assertEquals("treadmill", events("didDiscoverPeripheral").first().getJSONObject("advertisementData").getString("fitnessMachineClass"))
        assertEquals(listOf(machine.address), events("peripheralDidConnect").map { it.getString("id") })
        // Battery and device information come from reads made after connecting, so the test waits
        // for them.
        awaitTrue("the battery level") { events("batteryLevel").isNotEmpty() }
        assertEquals(64, events("batteryLevel").single().getInt("level"))
        awaitTrue("the device information") { events("deviceInfo").isNotEmpty() }
        assertEquals("T-100", events("deviceInfo").single().getString("modelNumber"))
        // Services arrive as one comma-joined string in no fixed order, so they are compared as a
        // set.
        assertEquals(setOf("fitnessMachine", "heartRate"), events("supportedServices").last().getString("services").split(",").toSet())

        gatt.notify(heartRate, 0x00, 72)
        // Flags 0x0004 add total distance after the instantaneous speed. 0x041A = 1050 hundredths
        // of km/h gives 10.5, and the three bytes 0x0004D2 give 1234.
        gatt.notify(treadmill, 0x04, 0x00, 0x1A, 0x04, 0xD2, 0x04, 0x00)

        val data = events("serviceData")
        assertEquals(72, data.single { it.getString("service") == "heartRate" }.getJSONObject("data").getInt("heartRate"))
        val sample = data.single { it.getString("service") == "fitnessMachine" }.getJSONObject("data")
        assertEquals(10.5, sample.getDouble("speed"), 1e-9)
        assertEquals(1234, sample.getInt("distance"))
        // The last serviceData event carries the machine's address as its peripheral.
        assertEquals(machine.address, sample.let { data.last().getString("peripheralId") })

        btle.host("disconnect", machine.address)()
        // The disconnect request alone yields no event. The event follows the simulated connection
        // change once the main looper runs.
        shadowOf(machine).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(machine.address), events("peripheralDidDisconnect").map { it.getString("id") })
    }

    @Test
    fun aControlRequestIsAnsweredWithTheMachinesResponse() {
        val (machine, gatt) = scanAndConnect()

        val response = btle.host("sendFitnessMachineControlRequest", machine.address, FitnessMachineControlRequest(FitnessMachineCommand.SET_TARGET_SPEED, 10.5))
        // 0x02 is the control-point op code for setting the target speed.
        awaitTrue("the command is written") { shadowOf(gatt).latestWrittenBytes?.firstOrNull() == 0x02.toByte() }
        // The endpoint registers for the machine's answer on its own thread.
        awaitTrue("the answer is awaited") { shadowOf(btle.context).registeredReceivers.any { it.intentFilter.hasAction("fmControlPointResultReceived") } }
        // Response code 0x80 for request 0x02 with result 0x01, which is success.
        gatt.notify(controlPoint, 0x80, 0x02, 0x01)

        assertEquals(listOf(FitnessMachineControlResponse.SUCCESS), response())
    }

    @Test
    fun badRequestsAreAnsweredFalse() {
        scanAndConnect()
        val unknownPeripheral = JSONObject().put("peripheralId", "00:00:00:00:00:00").put("command", "getState").put("service", "dumbbells")

        // A never-connected peripheral, an unknown command and a connect to an unseen address are
        // each answered false rather than failing.
        assertEquals(false, btle.call("request", unknownPeripheral))
        assertEquals(false, btle.call("request", JSONObject().put("peripheralId", "00:11:22:33:44:01").put("command", "fly")))
        assertEquals(listOf(false), btle.host("connect", "00:00:00:00:00:09")())
    }
}

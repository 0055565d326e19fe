/*
 * Covers the plugin's device jobs one device type at a time. Each test connects a simulated device
 * that advertises the job's service at one fixed address. It then either starts a Dart request and
 * plays the device's side, waiting for the exact bytes written and notifying the answer, or
 * notifies bytes unprompted and reads the serviceData that reached Dart. Commands to one device go
 * out one after another, so each answer must be notified before the next command's bytes appear.
 * written clears the recorded write after each match, so tests wait for every write in the order
 * the plugin makes them.
 */
package btle

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import android.bluetooth.BluetoothGattService
import android.net.Uri
import app.equipment.EquipmentService
import ble.endpoints.BleUuids
import ble.endpoints.OtaUuids
import bodycomposition.service.BodyCompositionService
import com.solnotor.android.sdk.tgbtlekit.endpoints.dumbbells.DumbbellsUuids
import com.solnotor.android.sdk.tgbtlekit.endpoints.uart.UartUuids
import com.solnotor.btle_dart.UnityLoginResponse
import java.io.File
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothGatt
import solnotor.fitness.endpoint.FitnessUuids
import testing.BtleHost
import testing.Peripheral.Companion.characteristic
import testing.Peripheral.Companion.service
import testing.awaitTrue

/** Each device job from Dart's call or the device's bytes, through the plugin, to what reaches Dart. */
@RunWith(RobolectricTestRunner::class)
class DeviceJobsTest {
    private val btle = BtleHost()
    private val address = "00:11:22:33:44:10"

    /**
     * configuration is changed in place by put; the scan picks the job by its service name.
     */
    private fun connect(service: String, serviceUuid: UUID, vararg services: BluetoothGattService, configuration: JSONObject = JSONObject()): BluetoothGatt {
        btle.startScan(configuration.put("service", service))
        return btle.connect(BtleHost.advertise(address, serviceUuid), *services)
    }

    /**
     * Waits until the latest write equals these bytes exactly. An earlier write with other bytes
     * never matches.
     */
    private fun written(gatt: BluetoothGatt, vararg bytes: Int) {
        val expected = bytes.map { it.toByte() }.toByteArray()
        awaitTrue("${bytes.toList()} is written") { shadowOf(gatt).latestWrittenBytes?.contentEquals(expected) == true }
        // Each write is seen once, so that a later command writing the same bytes is waited for.
        ShadowBluetoothGatt::class.java.getDeclaredField("writtenBytes").apply { isAccessible = true }.set(shadowOf(gatt), null)
    }

    private val status = characteristic(DumbbellsUuids.Characteristics.statusUuid)
    private val weight = characteristic(DumbbellsUuids.Characteristics.weightLoadUuid)
    private val repetitions = characteristic(DumbbellsUuids.Characteristics.repetitionUuid)
    private val dumbbellsControl = characteristic(DumbbellsUuids.Characteristics.controlPointUuid, PROPERTY_WRITE or PROPERTY_INDICATE)
    private val movement = characteristic(DumbbellsUuids.Characteristics.movementUuid, PROPERTY_WRITE)

    /**
     * The control point is written and indicates its answers; movement is write-only.
     */
    private fun connectDumbbells() = connect(
        "dumbbells", DumbbellsUuids.serviceUuid, service(DumbbellsUuids.serviceUuid, status, weight, repetitions, dumbbellsControl, movement)
    )

    /** Connects the dumbbells, whose answer to discovery's status read (readStatus) is: idle configuration, status 3, 12 kg. */
    private fun connectReadyDumbbells() = connectDumbbells().also { gatt ->
        written(gatt, 0x82, 0x00)
        btle.notify(gatt, dumbbellsControl, 0x00, 0x04, 0x82, 0x00, 0x02, 0x00)
        btle.notify(gatt, status, 0x03)
        btle.notify(gatt, weight, 12, 80)
    }

    @Test
    fun dumbbellsCommandsAndEventsReachDart() {
        val gatt = connectReadyDumbbells()
        // Compared as JSON text, so every key and value must match.
        assertEquals(JSONObject(mapOf("status" to 3, "configuration" to 2, "weightLoad" to 12.0, "isCalibrated" to true)).toString(),
            btle.serviceData("dumbbells", "dumbbellsStatus").last().toString())

        // startRequest returns at once; calling its result waits for the answer.
        val getState = btle.startRequest(address, "getState", "dumbbells")
        written(gatt, 0x82, 0x00)
        btle.notify(gatt, dumbbellsControl, 0x00, 0x04, 0x82, 0x00, 0x02, 0x00)
        assertEquals(true, getState())

        val setState = btle.startRequest(address, "setState", "dumbbells", "tracking")
        // setState tracking writes op code 0x02 followed by the bytes 0x01 and 0x06.
        written(gatt, 0x02, 0x01, 0x06)
        btle.notify(gatt, dumbbellsControl, 0x00, 0x02, 0x02, 0x00)
        assertEquals(true, setState())

        // setTargetMovement waits for no answer and returns true before its write is checked. The
        // clean movement is written as 4.
        assertEquals(true, btle.request(address, "setTargetMovement", "dumbbells", "clean"))
        written(gatt, 4)

        val blink = btle.startRequest(address, "setBlinkMode", "dumbbells", "white")
        written(gatt, 0x12, 0x02, 2, 0)
        btle.notify(gatt, dumbbellsControl, 0x00, 0x02, 0x12, 0x00)
        // The blink and reset answers echo their op codes, 0x12 and 0x26, each followed by 0x00.
        assertEquals(true, blink())

        val reset = btle.startRequest(address, "resetRepetitions", "dumbbells")
        written(gatt, 0x26, 0x00)
        btle.notify(gatt, dumbbellsControl, 0x00, 0x02, 0x26, 0x00)
        assertEquals(true, reset())

        // 5 s exercising, 16 s active, average times 2, 3, 1; 12 cleans, the last pair of the frame.
        btle.notify(gatt, repetitions, 5, 16, 0, 2, 3, 1, 4, 12)
        // The frame's trailing pair, movement 4 with a count of 12, is reported as one movement of
        // type clean.
        val reps = btle.serviceData("dumbbells", "dumbbellsRepetitionData").last() as JSONObject
        assertEquals(16, reps.getInt("activeTime"))
        assertEquals("clean", reps.getJSONArray("movements").getJSONObject(0).getString("type"))
        assertEquals(12, reps.getJSONArray("movements").getJSONObject(0).getInt("count"))

        // The device reports a finished calibration on its own: configuration 7, counter 22, ok.
        btle.notify(gatt, dumbbellsControl, 0x00, 0x05, 0x02, 0x00, 0x07, 22, 0x00)
        val calibration = btle.serviceData("dumbbells", "dumbbellsCalibrationData").single() as JSONObject
        assertEquals(22, calibration.getInt("counter"))
        assertEquals(0, calibration.getInt("outcome"))
    }

    @Test
    fun aDumbbellsCommandThatTimesOutLeavesTheNextOneWaitingForTheDevice() {
        val gatt = connectReadyDumbbells()

        // The device is slow to answer getState: setState waits 6 s for its turn, then fails.
        val getState = btle.startRequest(address, "getState", "dumbbells")
        written(gatt, 0x82, 0x00)
        // Made while getState is still waiting, this request fails after its timeout without
        // writing anything.
        assertEquals(false, btle.request(address, "setState", "dumbbells", "tracking"))
        // The next command still waits for getState's answer.
        val blink = btle.startRequest(address, "setBlinkMode", "dumbbells", "white")
        btle.notify(gatt, dumbbellsControl, 0x00, 0x04, 0x82, 0x00, 0x02, 0x00)
        assertEquals(true, getState())
        // Only after getState is answered does blink's write go out.
        written(gatt, 0x12, 0x02, 2, 0)
        btle.notify(gatt, dumbbellsControl, 0x00, 0x02, 0x12, 0x00)
        assertEquals(true, blink())
    }

    @Test
    fun dumbbellsStatisticsAreReadFromTheirThreeRequests() {
        // Plain connect: the status answer here completes discovery without notifying status or
        // weight values.
        val gatt = connectDumbbells()
        written(gatt, 0x82, 0x00)
        btle.notify(gatt, dumbbellsControl, 0x00, 0x04, 0x82, 0x00, 0x02, 0x00)

        // Four little-endian bytes, enough for values below 65536.
        fun u32(value: Int) = intArrayOf(value and 0xFF, (value shr 8) and 0xFF, 0, 0)
        val stats = btle.startRequest(address, "readStats", "dumbbells")
        // The first two requests share op code 0xA3 and differ in their last byte. Each is written
        // only after the previous answer.
        written(gatt, 0xA3, 0x01, 0x00)
        btle.notify(gatt, dumbbellsControl, 0x00, 14, 0xA3, 0x00, *u32(300), *u32(200), *u32(100))
        written(gatt, 0xA3, 0x01, 0x01)
        btle.notify(gatt, dumbbellsControl, 0x00, 18, 0xA3, 0x00, *u32(60), *u32(40), *u32(2), *u32(3))
        written(gatt, 0xA4, 0x00)
        btle.notify(gatt, dumbbellsControl, 0x00, 12, 0xA4, 0x00, *u32(1), *u32(0), *u32(7))
        assertEquals(true, stats())

        awaitTrue("the statistics event") { btle.serviceData("dumbbells", "statisticData").isNotEmpty() }
        val data = btle.serviceData("dumbbells", "statisticData").single() as JSONObject
        // Takes the first value of the first answer, the second of the second and the third of the
        // third: 300, 40 and 7.
        assertEquals(listOf(300, 40, 7), listOf(data.getInt("MovementsTime"), data.getInt("RepsCounter"), data.getInt("BeltRequestsCounter")))

        // readStats for an address with no connection answers false.
        assertEquals(false, btle.request("00:00:00:00:00:01", "readStats", "dumbbells"))
    }

    @Test
    fun uartMessagesAndRebootGoToTheDeviceAndResponsesToDart() {
        val tx = characteristic(UartUuids.UartCharacteristics.txUuid(), PROPERTY_WRITE_NO_RESPONSE)
        val rx = characteristic(UartUuids.UartCharacteristics.rxUuid())
        val gatt = connect("uart", UartUuids.serviceUuid, service(UartUuids.serviceUuid, tx, rx))

        // The request only writes, so it returns true before any reply.
        assertEquals(true, btle.request(address, "sendUartMessage", payload = JSONObject().put("command", "VER").put("parameters", org.json.JSONArray())))
        // The reply arrives framed: the '!' start, the body and the '#' end come as separate
        // notifications and are assembled into one uartMessage.
        btle.notify(gatt, rx, '!'.code)
        btle.notify(gatt, rx, *"184:VER:1.2".map { it.code }.toIntArray())
        btle.notify(gatt, rx, '#'.code)
        val response = btle.serviceData("uart", "uartMessage").single() as JSONObject
        assertEquals("VER", response.getString("command"))

        assertEquals(true, btle.request(address, "reboot"))
        // Reboot writes the frame-end character alone.
        written(gatt, '#'.code)
        assertEquals(false, btle.request(address, "sendUartMessage"))
    }

    @Test
    fun otaStreamsTheFirmwareAndReportsProgressSuccessAndFailure() {
        val command = characteristic(OtaUuids.CharacteristicUuids.commandUuid, PROPERTY_WRITE or PROPERTY_NOTIFY)
        val data = characteristic(OtaUuids.CharacteristicUuids.dataUuid, PROPERTY_WRITE_NO_RESPONSE)
        val gatt = connect("otaUpdate", OtaUuids.baseUuid, service(OtaUuids.baseUuid, command, data))
        // 50 bytes valued 0 to 49, handed to the plugin as a file URI.
        val firmware = File.createTempFile("firmware", ".bin").apply { writeBytes(ByteArray(50) { it.toByte() }) }
        val request = JSONObject().put("path", Uri.fromFile(firmware).toString()).put("chunkDelay", 5)

        assertEquals(true, btle.request(address, "otaUpdateStart", payload = request))
        // The update begins with the start command, and the device's reply lets the data chunks
        // go.
        written(gatt, 0x25)
        btle.notify(gatt, command, 53)
        // 50 bytes go as 20, 20 and 10, then the closing command.
        written(gatt, 0x28)
        btle.notify(gatt, command, 53)

        val updates = btle.serviceData("otaUpdate", "otaUpdateData").map { it as JSONObject }
        // Progress is a fraction of the firmware sent, so 1.0 means all 50 bytes are out.
        assertEquals(1.0, updates.first().getDouble("progress"), 1e-9)
        assertTrue(updates.last().getBoolean("isCompleted"))

        // A second update that the device refuses.
        assertEquals(true, btle.request(address, "otaUpdateStart", payload = request))
        written(gatt, 0x25)
        // A different reply to the start command ends the update with hasError set.
        btle.notify(gatt, command, 0x11)
        assertTrue((btle.serviceData("otaUpdate", "otaUpdateData").last() as JSONObject).getBoolean("hasError"))
        // With an empty path, the start request itself answers false.
        assertEquals(false, btle.request(address, "otaUpdateStart", payload = JSONObject().put("path", "").put("chunkDelay", 5)))
    }

    @Test
    fun unityLoginWritesTheProfileAndAnswersWithTheEquipmentsUser() {
        val statusCharacteristic = characteristic(EquipmentService.Characteristics.statusUuid, PROPERTY_WRITE or PROPERTY_READ)
            .apply { value = byteArrayOf(0, 0, 0) }
        val gatt = connect("unityLogin", EquipmentService.serviceUuid, service(EquipmentService.serviceUuid, statusCharacteristic))
        // The equipment answers an identity written to its status with the user id it logged in.
        var userId = 42
        // The plugin's own callback, kept so the wrapper can pass each event on to it.
        val proxy = shadowOf(gatt).gattCallback
        // Replaces the callback so each write is recorded, then its value is swapped for 1, the
        // current userId and 0 before the plugin sees it.
        shadowOf(gatt).setGattCallback(object : BluetoothGattCallback() {
            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                identities += characteristic.value
                characteristic.value = byteArrayOf(1, userId.toByte(), 0)
                proxy.onCharacteristicWrite(gatt, characteristic, status)
            }

            // Forwarded unchanged so that discovery, reads and descriptor writes still reach the
            // plugin.
            override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) =
                proxy.onCharacteristicRead(gatt, characteristic, status)

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = proxy.onServicesDiscovered(gatt, status)

            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
                proxy.onDescriptorWrite(gatt, descriptor, status)
        })

        assertEquals(listOf(UnityLoginResponse(42, null)), btle.host("requestUnityLogin", address, "bt-1", "Ann", 30L, 170.0, "f", 1L)())
        // Login type standard, female, 30 years, 170 cm, then the ids.
        val identity = byteArrayOf(1, 1, 30, 170.toByte(), 0) + "bt-1".toByteArray() + 0 + "Ann".toByteArray() + 0
        // The 170 cm height fits one unsigned byte, even though that byte reads as -86 when
        // signed.
        assertArrayEquals(identity, identities.single())

        // No user id from the equipment is a logout, which resolves the login with null.
        userId = 0
        assertEquals(listOf(null), btle.host("requestUnityLogin", address, "bt-1", "Ann", 30L, 170.0, "f", 2L)())
    }

    /**
     * Filled by the write wrapper. Although it is declared after the tests, as a property it is
     * initialised when the instance is built, before any test runs.
     */
    private val identities = mutableListOf<ByteArray>()

    @Test
    fun menuUnlockWritesTheAccessPriorityAndThePackage() {
        // Both characteristics are write-only, so the test checks the values the plugin stored on
        // them.
        val priority = characteristic(BleUuids.CharacteristicUuids.userAccessPriorityUuid, PROPERTY_WRITE)
        val packageName = characteristic(BleUuids.CharacteristicUuids.packageNameUuid, PROPERTY_WRITE)
        val gatt = connect("solnotorMenuUnlocker", BleUuids.serviceUuid, service(BleUuids.serviceUuid, priority, packageName))

        val unlocked = btle.startRequest(address, "unlockSolnotorMenu", payload = JSONObject().put("userAccessPriority", "2").put("packageName", "com.example.app"))
        // The writer first asks for a larger MTU, which the device grants.
        written(gatt, *"com.example.app".map { it.code }.toIntArray())
        assertEquals(true, unlocked())
        assertArrayEquals("2".toByteArray(), priority.value)

        // A second unlock, whose package name the device refuses, is answered from its own results.
        val proxy = shadowOf(gatt).gattCallback
        // Only writes and MTU changes are forwarded, and the package-name write is reported as
        // GATT_FAILURE.
        shadowOf(gatt).setGattCallback(object : BluetoothGattCallback() {
            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) =
                proxy.onCharacteristicWrite(gatt, characteristic, if (characteristic == packageName) BluetoothGatt.GATT_FAILURE else status)

            override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = proxy.onMtuChanged(gatt, mtu, status)
        })
        val refused = btle.startRequest(address, "unlockSolnotorMenu", payload = JSONObject().put("userAccessPriority", "2").put("packageName", "com.example.app"))
        // The one failed write makes the whole unlock answer false.
        assertEquals(false, refused())
    }

    @Test
    fun aBodyCompositionMeasurementReachesDartWithTheUsersComposition() {
        val measurement = characteristic(BodyCompositionService.Characteristics.MEASUREMENT, PROPERTY_INDICATE)
        // Age, height in cm and sex feed the composition; the plugin takes them from the scan
        // configuration.
        val user = JSONObject().put("userData", JSONObject().put("age", 30).put("height", 175).put("sex", "male"))
        val gatt = connect("bodyComposition", BodyCompositionService.SERVICE, service(BodyCompositionService.SERVICE, measurement), configuration = user)

        // Metric, impedance recorded and stabilized; 2024-03-15 10:20:30; impedance 500; 70 kg (14000 x 5 g).
        btle.notify(gatt, measurement, 0x00, 0x22, 0xE8, 0x07, 3, 15, 10, 20, 30, 0xF4, 0x01, 0xB0, 0x36)

        val data = btle.serviceData("bodyComposition", "bodyCompositionMeasurement").single() as JSONObject
        // 0x36B0 = 14000 steps of 5 g gives 70 kg, and with the 175 cm height the BMI is 70 /
        // 1.75² = 22.857.
        assertEquals(70.0, data.getDouble("weight"), 1e-9)
        // The impedance bytes 0x01F4 give 500.
        assertEquals(500.0, data.getDouble("impedance"), 1e-9)
        assertEquals(22.857, data.getDouble("bodyMassIndex"), 1e-3)
        assertTrue(data.has("bodyComposition"))

        // 170 kg (34000 x 5 g) is above the signed 16-bit range of the weight field.
        btle.notify(gatt, measurement, 0x00, 0x22, 0xE8, 0x07, 3, 15, 10, 20, 30, 0xF4, 0x01, 0xD0, 0x84)
        // 0x84D0 = 34000 would be negative if read as signed; read unsigned, it gives 170 kg.
        assertEquals(170.0, (btle.serviceData("bodyComposition", "bodyCompositionMeasurement").last() as JSONObject).getDouble("weight"), 1e-9)
    }

    @Test
    fun joystickSamplesReachDart() {
        // A characteristic outside the helper's named UUIDs, placed under the fitness-machine
        // service.
        val joystick = characteristic(UUID.fromString("00003b6f-0000-1000-8000-00805f9b34fb"))
        val gatt = connect("fitnessMachine", FitnessUuids.serviceUuid(), service(FitnessUuids.serviceUuid(), joystick))

        // Power button on, right joystick up, left down.
        btle.notify(gatt, joystick, 0, 0, 1, 1, 2)

        val sample = btle.serviceData("fitnessMachine", "fitnessMachinePhysicalSensorData").single() as JSONObject
        assertEquals(true, sample.getBoolean("mainButton"))
        // Compared as text, so the order of the joystick entries matters: right before left.
        assertEquals("[{\"p\":1,\"t\":\"r\"},{\"p\":-1,\"t\":\"l\"}]", sample.getJSONArray("joystick").toString())
    }
}

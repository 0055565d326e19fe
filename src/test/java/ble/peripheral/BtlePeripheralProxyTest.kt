package ble.peripheral

import android.bluetooth.BluetoothGattCharacteristic
import ble.endpoints.BatteryLevelEndpoint
import ble.endpoints.BatteryService
import ble.endpoints.DeviceInformationEndpoint
import ble.endpoints.DeviceInformationService.Companion.SERVICE_UUID as DIS_SERVICE
import ble.endpoints.DeviceInformationService.DeviceInformationCharacteristics
import ble.endpoints.HeartRateEndpoint
import ble.endpoints.HeartRateService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.Peripheral
import testing.Peripheral.Companion.characteristic
import testing.Peripheral.Companion.service

@RunWith(RobolectricTestRunner::class)
class BtlePeripheralProxyTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun heartRateNotificationsOfBothWidthsReachTheBroadcast() {
        val measurement = characteristic(HeartRateService.HeartRateCharacteristics.HEART_RATE_MEASUREMENT_UUID)
        val peripheral = Peripheral(context, service(HeartRateService.SERVICE_UUID, measurement)).connect(HeartRateEndpoint())

        peripheral.notify(measurement, 0x00, 72)
        peripheral.notify(measurement, 0x01, 0x2C, 0x01)

        assertEquals(listOf(72, 300), peripheral.broadcasts("hrDidUpdate", "hrMeasurement").map { it.getInt("heartRate") })
    }

    @Test
    fun discoveryReadsTheDeviceValuesAndBroadcastsThem() {
        fun readable(uuid: java.util.UUID, value: ByteArray) =
            characteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ).apply { this.value = value }
        val level = readable(BatteryService.BatteryLevelCharacteristics.LEVEL_UUID, byteArrayOf(87))
        val model = readable(DeviceInformationCharacteristics.MODEL_NUMBER_UUID, "Bike\u0000\u0000".toByteArray())
        val serial = readable(DeviceInformationCharacteristics.SERIAL_NUMBER_UUID, "SN-7".toByteArray())

        val peripheral = Peripheral(context, service(BatteryService.SERVICE_UUID, level), service(DIS_SERVICE, model, serial))
            .connect(BatteryLevelEndpoint(), DeviceInformationEndpoint())

        assertEquals(listOf(87), peripheral.broadcasts("battLevelDidUpdate", "battMeasurement").map { it.getInt("level") })
        // One broadcast once both device information values have come.
        val information = peripheral.broadcasts("deviceInformationUpdated", "deviceInformation").single()
        assertEquals("Bike", information.getString("modelNumber"))
        assertEquals("SN-7", information.getString("serialNumber"))
    }
}

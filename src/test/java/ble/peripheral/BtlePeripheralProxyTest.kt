package ble.peripheral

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
}

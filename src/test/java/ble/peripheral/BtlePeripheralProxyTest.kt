/*
 * Connects a simulated peripheral carrying the heart-rate service to the heart-rate endpoint,
 * feeds it notified or readable values, and checks the broadcasts the endpoint sends for them.
 */
package ble.peripheral

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import ble.endpoints.HeartRateEndpoint
import ble.endpoints.HeartRateService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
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

        // Flag bit 0 is clear, so the heart rate is the single byte 72.
        peripheral.notify(measurement, 0x00, 72)
        // Flag bit 0 is set, so the heart rate is 16-bit little-endian: 0x012C = 300.
        peripheral.notify(measurement, 0x01, 0x2C, 0x01)

        // Both measurements must arrive as separate broadcasts in notification order.
        assertEquals(listOf(72, 300), peripheral.broadcasts("hrDidUpdate", "hrMeasurement").map { it.getInt("heartRate") })
    }

    @Test
    fun aNotifyingCharacteristicWithoutItsConfigurationDescriptorHoldsUpNoOtherOperation() {
        // Built directly with the notify property and no descriptors, so enabling its
        // notifications finds no configuration descriptor to write.
        val measurement = BluetoothGattCharacteristic(HeartRateService.HeartRateCharacteristics.HEART_RATE_MEASUREMENT_UUID, PROPERTY_NOTIFY, 0)
        // Sensor on the chest (1), read once the notifications are dealt with.
        val location = characteristic(HeartRateService.HeartRateCharacteristics.BODY_SENSOR_LOCATION_UUID, PROPERTY_READ).apply { value = byteArrayOf(1) }
        val peripheral = Peripheral(context, service(HeartRateService.SERVICE_UUID, measurement, location)).connect(HeartRateEndpoint())

        // The location read only happens if the failed notification setup does not stall the
        // endpoint's operation queue.
        val locations = shadowOf(context).broadcastIntents.filter { it.action == "com.solnotor.heartrate.bodySensorLocationDidUpdate" }
        assertEquals(listOf("chest"), locations.map { it.getStringExtra("bodySensorLocation") })
    }
}

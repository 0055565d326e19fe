package com.solnotor.android.sdk.tgbtlekit.endpoints

import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import com.solnotor.android.sdk.tgbtlekit.endpoints.dumbbells.DumbbellsEndpoint
import com.solnotor.android.sdk.tgbtlekit.endpoints.dumbbells.DumbbellsStatusData
import com.solnotor.android.sdk.tgbtlekit.endpoints.dumbbells.DumbbellsUuids
import com.solnotor.android.sdk.tgbtlekit.endpoints.uart.UartEndpoint
import com.solnotor.android.sdk.tgbtlekit.endpoints.uart.UartMessage
import com.solnotor.android.sdk.tgbtlekit.endpoints.uart.UartUuids
import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.Peripheral
import testing.Peripheral.Companion.characteristic
import testing.Peripheral.Companion.service
import testing.awaitTrue

@RunWith(RobolectricTestRunner::class)
class DeviceEndpointsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun dumbbellsStatusIsReadThroughTheControlPoint() {
        val status = characteristic(DumbbellsUuids.Characteristics.uuid3c, PROPERTY_NOTIFY)
        val weight = characteristic(DumbbellsUuids.Characteristics.uuid3d, PROPERTY_NOTIFY)
        val controlPoint = characteristic(DumbbellsUuids.Characteristics.uuid3e, PROPERTY_WRITE or PROPERTY_INDICATE)
        val endpoint = DumbbellsEndpoint()
        val peripheral = Peripheral(context, service(DumbbellsUuids.serviceUuid, status, weight, controlPoint)).connect(endpoint)
        peripheral.notify(status, 0x03)
        peripheral.notify(weight, 20, 90)
        val read = AtomicReference<List<DumbbellsStatusData?>>()

        endpoint.readStatus { read.set(listOf(it)) }
        awaitTrue("the request is written") { controlPoint.value?.firstOrNull() == 0x82.toByte() }
        // Response: success (0), length, the request's opcode, result ok, configuration tracking,
        // calibrated.
        peripheral.notify(controlPoint, 0x00, 0x04, 0x82, 0x00, 0x06, 0x00)

        awaitTrue("the status is read") { read.get() != null }
        assertEquals(
            DumbbellsStatusData(DumbbellsStatusData.Status.workout, DumbbellsStatusData.Configuration.tracking, 20.0, 90, true),
            read.get().single()
        )
        assertEquals("tracking", peripheral.broadcasts("dumbbellStatusUpdated", "dumbbellStatusData").last().getString("configuration"))
    }

    @Test
    fun uartSendsARequestAndDecodesTheResponse() {
        val tx = characteristic(UartUuids.UartCharacteristics.txUuid(), PROPERTY_WRITE_NO_RESPONSE)
        val rx = characteristic(UartUuids.UartCharacteristics.rxUuid(), PROPERTY_NOTIFY)
        val endpoint = UartEndpoint()
        val peripheral = Peripheral(context, service(UartUuids.serviceUuid, tx, rx)).connect(endpoint)
        val sent = AtomicReference<Boolean>()

        endpoint.send(context, UartMessage("VER", emptyList())) { sent.set(it) }
        // The completion comes just before the sent request's broadcast.
        awaitTrue("the request is sent") { peripheral.broadcasts("uartRequestSent", "uartMessage").isNotEmpty() }
        // Framed "!", checksum 184 over "VER:1.2", "#"; no line end.
        peripheral.notify(rx, '!'.code)
        peripheral.notify(rx, *"184:VER:1.2".map { it.code }.toIntArray())
        peripheral.notify(rx, '#'.code)

        assertEquals(true, sent.get())
        assertEquals("VER", peripheral.broadcasts("uartRequestSent", "uartMessage").single().getString("command"))
        val response = peripheral.broadcasts("uartResponseReceived", "uartMessage").single()
        assertEquals("VER", response.getString("command"))
        assertEquals("1.2", response.getJSONArray("parameters").getString(1))
    }
}

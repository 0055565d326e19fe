package app.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattService
import android.content.Context

import gatt.BleGattCallback

import com.solnotor.android.sdk.tgbtlekit.endpoints.dumbbells.DumbbellsEndpoint
import com.solnotor.android.sdk.tgbtlekit.endpoints.dumbbells.DumbbellsUuids
import com.solnotor.android.sdk.tgbtlekit.endpoints.fitnessMachine.FitnessMachineType
import com.solnotor.android.sdk.tgbtlekit.endpoints.uart.UartEndpoint
import com.solnotor.android.sdk.tgbtlekit.endpoints.uart.UartUuids

import bodycomposition.BodyCompositionMiParser
import bodycomposition.model.UserData

import ble.endpoints.AccessPriorityWriter
import ble.endpoints.BatteryLevelEndpoint
import ble.endpoints.BatteryService
import ble.endpoints.BleUuids
import ble.endpoints.DeviceInformationEndpoint
import ble.endpoints.DeviceInformationService
import ble.endpoints.HeartRateEndpoint
import ble.endpoints.HeartRateService

import ble.peripheral.BtlePeripheralProxy
import ble.peripheral.BtlePeripheralProxy.ConnectionListener

import solnotor.fitness.endpoint.FitnessMachineEndpoint
import solnotor.fitness.endpoint.FitnessUuids

import bodycomposition.service.BodyCompositionEndpoint
import bodycomposition.service.BodyCompositionService

import java.util.UUID

/**
 * [BtlePeripheralProxy] subclass that registers endpoints based on the
 * discovered services of the connected peripheral.
 *
 * On [onServicesDiscovered], skips services whose UUID already has an
 * endpoint, builds an endpoint for each remaining known service and
 * delegates to [BtlePeripheralProxy.registerEndpoints] with them.
 * Finally invokes [onServices] with the discovered services.
 *
 * @param context Android context.
 * @param listener the connection listener.
 * @param provider the [UserData] used by the body-composition parser.
 * @param onServices callback fired after registration with the raw
 *   service list.
 */
class ServiceDiscoveryCallback(
    context: Context,
    listener: ConnectionListener?,
    val provider: UserData?,
    val onServices: (List<BluetoothGattService>) -> Unit,
) : BtlePeripheralProxy(context, listener) {

    //region Lifecycle
    /**
     * Registers endpoints for each discovered service that has none yet,
     * then forwards the services list to the [onServices] callback.
     */
    override fun onServicesDiscovered(
        gatt: BluetoothGatt?,
        status: Int,
    ) {
        // The base class handles the discovery before any endpoint is built here.
        super.onServicesDiscovered(gatt, status)
        // With a null gatt this returns early, and onServices is not called at all.
        val services = gatt?.services ?: return
        // Services that already have an endpoint are skipped, so a repeated discovery adds no
        // second endpoint for the same UUID.
        val freshServices = services.filter { service -> getEndpoint(service.uuid) == null }
        // UUIDs with no known endpoint give null and are dropped.
        val fresh = freshServices.mapNotNull { f -> endpointFor(f.uuid) }
        // When nothing is new, registerEndpoints is not called.
        if (fresh.isNotEmpty()) {
            registerEndpoints(fresh)
        }
        // Receives every discovered service, including those skipped or left without an endpoint.
        onServices(services)
    }
    //endregion

    //region Uuid mapping
    /**
     * Builds a new [BleGattCallback] for a service [UUID].
     *
     * @return the endpoint instance for [uuid], or `null` when no
     *   endpoint exists for it.
     */
    fun endpointFor(uuid: UUID): BleGattCallback? {
        // Each call builds a new instance, so two calls for one UUID give two separate endpoints.
        return when (uuid) {
            DeviceInformationService.SERVICE_UUID -> DeviceInformationEndpoint()
            BatteryService.SERVICE_UUID -> BatteryLevelEndpoint()
            HeartRateService.SERVICE_UUID -> HeartRateEndpoint()
            // The machine type is left undefined, and the joystick parser is attached before the
            // endpoint is returned.
            FitnessUuids.serviceUuid() -> FitnessMachineEndpoint(machineType = FitnessMachineType.undefined).apply { registerParser(JoystickSensorHandler()) }
            DumbbellsUuids.serviceUuid -> DumbbellsEndpoint().apply { readStatus() }
            UartUuids.serviceUuid -> UartEndpoint()
            BleUuids.serviceUuid -> AccessPriorityWriter()
            // The body-composition parser gets provider as it is, even when it is null.
            BodyCompositionService.SERVICE -> BodyCompositionEndpoint(BodyCompositionMiParser(provider))
            else -> null
        }
    }

    /**
     * Registers endpoints for the given [serviceUuids].
     *
     * @param serviceUuids list of service UUIDs to register.
     */
    fun setupEndpoints(serviceUuids: List<UUID>) {
        // Unlike onServicesDiscovered, this neither skips UUIDs that already have an endpoint nor
        // skips an empty list.
        val endpoints = serviceUuids.mapNotNull(::endpointFor)
        registerEndpoints(endpoints)
    }
    //endregion

}

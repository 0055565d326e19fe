/*
 * Runs a login exchange with an equipment over GATT and broadcasts the result. handleServices
 * chooses legacy or current mode and keeps the status characteristic. sendIdentity writes
 * identityData to that characteristic. Current mode sends it at once, and legacy mode sends it
 * after a descriptor write. In current mode a successful status write requests a status read. In
 * either mode a data value also requests one. The status value becomes the id, which decides
 * between the login and failed-login broadcasts.
 */
package app.equipment

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.content.Context
import android.content.Intent
import ble.peripheral.BroadcastSender
import ble.peripheral.GattOperation
import gatt.BleGattCallback
import com.solnotor.android.sdk.tgbtlekit.GattOperationType
import java.util.UUID

@SuppressLint("MissingPermission")
class UnityEquipmentGatt(private var identityData: ByteArray) : BleGattCallback() {

	/**
	 * Created on the first value and kept, so the name from data and the id from status end up in
	 * the same broadcast object.
	 */
	private var equipment: UnityEquipment? = null
	private var legacyMode: Boolean = false
	private var characteristic: BluetoothGattCharacteristic? = null
	override fun getIdentifier(): UUID = EquipmentService.serviceUuid


	override fun reset() {
	}

	override fun handleServices(
		characteristics: List<BluetoothGattCharacteristic>,
		peripheral: BluetoothDevice,
		service: BluetoothGattService,
		context: Context,
		error: Error?
	) {
		// Legacy mode is chosen purely by whether the data characteristic was discovered.
		legacyMode = characteristics.any { it.uuid == EquipmentService.Characteristics.dataUuid }
		// If status is missing, both sendIdentity and the status read request after a data value
		// do nothing.
		characteristic = characteristics.find { it.uuid == EquipmentService.Characteristics.statusUuid }
		if (!legacyMode) {
			sendIdentity()
		}
	}

	override fun handleDescriptorWrite(
		gatt: BluetoothGatt,
		characteristic: BluetoothGattCharacteristic,
		peripheral: BluetoothDevice,
		error: Error?
	) {
		// In legacy mode the identity waits for any descriptor write to finish, whatever its
		// error.
		if (legacyMode) {
			sendIdentity()
		}
	}

	override fun handleValue(
		characteristic: BluetoothGattCharacteristic,
		peripheral: BluetoothDevice,
		value: ByteArray,
		context: Context,
		error: Error?
	) {
		if (equipment == null) {
			equipment = UnityEquipment()
		}

		when (characteristic.uuid) {
			EquipmentService.Characteristics.dataUuid -> {
				// Every zero byte is dropped before decoding, so "AB\0\0" becomes "AB".
				equipment?.name = value.filter { it != 0x00.toByte() }.toByteArray().decodeToString()
				this.characteristic?.let {
					operationCallback?.invoke(
						GattOperation(
							GattOperationType.READ_CHARACTERISTIC,
							it
						)
					)
				}
			}
			EquipmentService.Characteristics.statusUuid -> {
				equipment?.id = UnityEquipment.decodeId(value)
				// An id of 0 sends the failure action, with the equipment still attached.
				val action =
					if (equipment?.id == 0) UnityEquipment.Broadcasts.failLoginAction else UnityEquipment.Broadcasts.loginAction

				BroadcastSender.send(
					context,
					Intent(action).also {
						it.putExtra("BluetoothDevice", peripheral.address)
						it.putExtra(UnityEquipment.Broadcasts.equipmentKey, equipment?.toJson())
					})
			}
		}
	}

	override fun handleWriteResult(
		characteristic: BluetoothGattCharacteristic,
		peripheral: BluetoothDevice,
		context: Context,
		error: Error?
	) {
		// Legacy mode gets no read here; its status read comes from the data branch of
		// handleValue.
		if (!legacyMode && (error == null) && (characteristic.uuid == EquipmentService.Characteristics.statusUuid)) {
			operationCallback?.invoke(
				GattOperation(
					GattOperationType.READ_CHARACTERISTIC,
					characteristic
				)
			)
		}
	}

	/**
	 * No characteristic is read automatically; every read here is requested through
	 * operationCallback.
	 */
	override fun needsRead(characteristic: BluetoothGattCharacteristic): Boolean {
		return false
	}

	override fun getCharacteristicUuids(): List<UUID> {
		return listOf(
			EquipmentService.Characteristics.statusUuid,
			EquipmentService.Characteristics.commandUuid,
			EquipmentService.Characteristics.dataUuid
		)
	}

	/**
	 * Needs handleServices to have stored the status characteristic first; otherwise nothing is
	 * written.
	 */
	fun sendIdentity() {
		characteristic?.let {
			operationCallback?.invoke(
				GattOperation(
					GattOperationType.WRITE_CHARACTERISTIC,
					it,
					identityData
				)
			)
		}
	}
}

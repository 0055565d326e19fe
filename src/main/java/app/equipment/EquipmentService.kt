/*
 * Holds the UUIDs of the equipment's GATT service and of its status, command and data
 * characteristics, which UnityEquipmentGatt compares with the characteristics it discovers.
 */
package app.equipment

import java.util.UUID

class EquipmentService {
	companion object {
		val serviceUuid: UUID = UUID.fromString("ae4a2645-916e-4d6b-8884-500b6a2e244c")
		private val legacyServiceUuid: UUID = UUID.fromString("e1f3e31a-d393-455c-9ba6-0c77385432f2")
	}

	class Characteristics {
		companion object {
			val dataUuid: UUID = UUID.fromString("1d160b86-073b-11e8-ba89-0ed5f89f718b")
			val statusUuid: UUID = UUID.fromString("cf69e44f-4f89-44eb-a642-773e3acdb2dc")
			val commandUuid: UUID = UUID.fromString("8c60779e-5885-42fb-b36f-3dfe4cc4b338")
		}
	}
}

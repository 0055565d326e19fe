/*
 * Models an equipment as an id and a name, converts it to and from JSON with Gson, names the login
 * intents and their extra key, and turns a status value into an id.
 */
package app.equipment

import com.google.gson.Gson

data class UnityEquipment(
	var id: Int = 0,
	var name: String? = null,
)  {

	class Broadcasts {
		companion object {
			val loginAction = "didLoginOnUnityEquipment"
			val failLoginAction = "didFailLoginOnUnityEquipment"
			val equipmentKey = "equipment"
		}
	}

	fun toJson(): String {
		val gson = Gson()
		return gson.toJson(this)
	}

	companion object {
		fun fromJson(jsonString: String): UnityEquipment {
			val gson = Gson()
			return gson.fromJson(jsonString, UnityEquipment::class.java)
		}

		// A first byte of 1 means a one-byte id, otherwise the id is 16-bit little-endian.
		fun decodeId(data: ByteArray): Int {
			var id = 0
			// A value shorter than three bytes gives 0, which the GATT handler broadcasts as a
			// failed login.
			if (data.size < 3)
				return id
			if (data[0].toInt() == 1) {
				id = data[1].toInt().and(0xFF)
			} else {
				val array = data.toList()
				// For example [0x34, 0x12, 0x00] gives 0x1234 = 4660, while [1, 0x2A, 0x00] takes
				// the branch above and gives 42.
				id = (array[1].toInt().and(0xFF)).shl(8).or(array[0].toInt().and(0xFF))
			}
			return id
		}

	}
}

package com.solnotor.android.sdk.tgbtlekit.endpoints.unityLogin

import kotlin.math.roundToInt

/**
 * The user a Unity equipment logs in, as the identity UnityEquipmentGatt writes: login type,
 * gender, age, height in cm (uint16, low byte first), then the Bluetooth id and the first name in
 * UTF-8, each ended by a zero byte.
 */
class UnityUserProfile private constructor(
    private val bluetoothId: String,
    private val firstName: String,
    private val age: Int,
    private val heightCm: Int,
    private val gender: Gender,
    private val loginType: LoginType,
) {
    enum class Gender(val rawValue: Byte) { male(0), female(1) }

    enum class LoginType(val rawValue: Byte) { standard(1), magic(2) }

    fun toBytes(): ByteArray =
        byteArrayOf(loginType.rawValue, gender.rawValue, age.toByte(), heightCm.toByte(), (heightCm shr 8).toByte()) +
            bluetoothId.toByteArray() + 0 + firstName.toByteArray() + 0

    companion object {
        /** Null when the profile can't be written: no Bluetooth id, or age or height out of range. */
        fun create(bluetoothId: String, firstName: String, age: Int, heightCm: Double, gender: Gender, loginType: LoginType): UnityUserProfile? {
            val height = heightCm.roundToInt()
            if (bluetoothId.isBlank() || age !in 1..255 || height !in 1..0xFFFF) return null
            return UnityUserProfile(bluetoothId, firstName, age, height, gender, loginType)
        }
    }
}

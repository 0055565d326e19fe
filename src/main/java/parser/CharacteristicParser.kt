package parser

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import java.util.UUID

/** Decodes the values of some characteristics of an endpoint's service. */
interface CharacteristicParser {
    /** The characteristics this parser decodes. */
    val serviceUuids: List<UUID>

    fun parse(characteristic: BluetoothGattCharacteristic, value: ByteArray, peripheral: BluetoothDevice, context: Context)
}

fun CharacteristicParser.matchesUuid(uuid: UUID) = uuid in serviceUuids

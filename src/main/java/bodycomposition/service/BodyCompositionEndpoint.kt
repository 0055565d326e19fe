/*
 * Routes each Body Composition Service characteristic value to the parsers whose UUIDs match it.
 * The characteristics subscribed are all the UUIDs the parsers list.
 */
package bodycomposition.service

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import gatt.BleGattCallback
import parser.CharacteristicParser
import parser.matchesUuid
import java.util.UUID

/** The Body Composition Service: each value goes to the parsers of its characteristic. */
class BodyCompositionEndpoint(private vararg val parsers: CharacteristicParser) : BleGattCallback() {
    override fun getIdentifier(): UUID = BodyCompositionService.SERVICE

    override fun getCharacteristicUuids(): List<UUID> = parsers.flatMap { it.serviceUuids }

    override fun handleValue(
        characteristic: BluetoothGattCharacteristic,
        peripheral: BluetoothDevice,
        value: ByteArray,
        context: Context,
        error: Error?
    ) {
        // A value that no parser matches is dropped. When several parsers match, each parses the
        // same value, in the order they were passed in.
        parsers.filter { it.matchesUuid(characteristic.uuid) }.forEach { it.parse(characteristic, value, peripheral, context) }
    }
}

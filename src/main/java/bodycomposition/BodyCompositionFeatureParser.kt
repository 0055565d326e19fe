/*
 * Decodes the body composition feature characteristic into a BodyCompositionFeatures value and
 * broadcasts it as JSON. parse reads the low 16 bits as a flag set and matches them against each
 * BodyCompositionFeature rawValue. It then reads the full 32 bits again to extract the weight and
 * height resolution codes. Finally it sends an intent carrying the device address and the
 * serialized result.
 */
package bodycomposition

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.content.Intent

import ble.peripheral.BroadcastSender

import com.solnotor.android.sdk.tgbtlekit.endpoints.bodycomposition.models.BodyCompositionFeature
import com.solnotor.android.sdk.tgbtlekit.endpoints.bodycomposition.models.HeightResolution
import com.solnotor.android.sdk.tgbtlekit.endpoints.bodycomposition.models.WeightResolution

import bodycomposition.model.BodyCompositionFeatures
import bodycomposition.service.BodyCompositionService

import parser.CharacteristicParser

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

class BodyCompositionFeatureParser() : CharacteristicParser {
    override val serviceUuids: List<UUID> get() {
        return listOf(BodyCompositionService.Characteristics.FEATURE)
    }

    override fun parse(
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
        peripheral: BluetoothDevice,
        context: Context
    ) {
        // Both absolute reads start at index 0, so a value shorter than 4 bytes makes getInt throw
        // IndexOutOfBoundsException.
        val buffer = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN)

        val features = buffer.getShort(0)
        // A feature is kept when any bit of its rawValue is also set in the flags.
        val supportedFeatures =
            BodyCompositionFeature.entries.filter { (features.toInt() and it.rawValue.toInt()) != 0 }
                .toSet()

        // The 32 feature bits hold the mass measurement resolution in bits 11 to 14 and the
        // height measurement resolution in bits 15 to 17.
        val allBits = buffer.getInt(0)
        // Example: allBits 0x1800 gives (0x1800 ushr 11) and 0xF = 3 for weight, and (0x1800 ushr
        // 15) and 0x7 = 0 for height.
        val weightResolutionValue = (allBits ushr 11) and 0xF
        val heightResolutionValue = (allBits ushr 15) and 0x7

        val feature = BodyCompositionFeatures(
            supportedFeatures,
            WeightResolution.fromRawValue(weightResolutionValue),
            HeightResolution.fromRawValue(heightResolutionValue)
        )
        val intent = Intent("bcFeatureUpdated").apply {
            // Add extras that hold the device address and the parsed value
            putExtra("BluetoothDevice", peripheral.address)
            putExtra("bcFeature", feature.toJson())
        }
        BroadcastSender.send(context, intent)
    }
}

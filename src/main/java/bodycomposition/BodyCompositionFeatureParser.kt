package bodycomposition

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.content.Intent

import ble.peripheral.BroadcastSender
import ble.peripheral.getBitAt

import com.solnotor.android.sdk.tgbtlekit.endpoints.bodycomposition.models.BodyCompositionFeature
import com.solnotor.android.sdk.tgbtlekit.endpoints.bodycomposition.models.HeightResolution
import com.solnotor.android.sdk.tgbtlekit.endpoints.bodycomposition.models.WeightResolution

import bodycomposition.model.BodyCompositionFeatures
import bodycomposition.service.BodyCompositionService

import ble.parser.CharacteristicParser

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

class BodyCompositionFeatureParser() : CharacteristicParser {
    override fun getServiceUuids(): List<UUID> {
        return listOf(BodyCompositionService.Characteristics.FEATURE)
    }

    override fun onCharacteristicUpdate(
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
        peripheral: BluetoothDevice,
        context: Context
    ) {
        // The buffer is read little-endian. Byte 0 is bits 0 to 7 of the flags and byte 1 is bits
        // 8 to 15.
        val buffer = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN)

        val features = buffer.getShort(0)
        // A feature is kept when any bit of its rawValue is set in the first 16 bits.
        val supportedFeatures =
            BodyCompositionFeature.entries.filter { (features.toInt() and it.rawValue.toInt()) != 0 }
                .toSet()

        // Weight resolution is bits 1 to 4 of byte 1. The mask drops sign-extended bits from
        // get(). Example: byte 0x0A shifted right by 1 gives 5, and 5 and 15 is 5.
        var weightResolutionByte = buffer.get(1).toInt()
        weightResolutionByte = weightResolutionByte.shr(1)
        weightResolutionByte = weightResolutionByte and 15 // 00001111
        val weightResolutionValue = weightResolutionByte

        // Bits 6 and 7 of byte 2 give the low part. getBitAt(15) times 4 is added above them.
        // Example: 1 + 1 * 4 = 5.
        var heightResolutionByte = buffer.get(2).toInt()
        heightResolutionByte = heightResolutionByte.shr(6)
        val heightResolutionBooleanValue15 = buffer.getBitAt(15)
        val heightResolutionValue = heightResolutionByte + (heightResolutionBooleanValue15 * 4)

        val feature = BodyCompositionFeatures(
            supportedFeatures,
            WeightResolution.fromRawValue(weightResolutionValue),
            HeightResolution.fromRawValue(heightResolutionValue)
        )
        // The receiver gets the device address and the features as JSON.
        val intent = Intent("bcFeatureUpdated").apply {
            // Add extras that hold the device address and the parsed value
            putExtra("BluetoothDevice", peripheral.address)
            putExtra("bcFeature", feature.toJson())
        }
        BroadcastSender.send(context, intent)
    }
}

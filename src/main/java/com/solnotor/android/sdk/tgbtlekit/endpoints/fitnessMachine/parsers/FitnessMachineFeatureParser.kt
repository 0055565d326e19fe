package com.solnotor.android.sdk.tgbtlekit.endpoints.fitnessMachine.parsers

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.content.Intent
import ble.peripheral.BroadcastSender
import solnotor.fitness.endpoint.FitnessUuids
import parser.CharacteristicParser
import java.util.EnumSet
import java.util.UUID

/**
 * Reads the feature characteristic, broadcasts the result and keeps the latest set in features.
 */
class FitnessMachineFeatureParser : CharacteristicParser {
    override var serviceUuids : List<UUID>
    var features : FitnessMachineFeature? = null

    constructor() {
        serviceUuids = listOf(
            FitnessUuids.Characteristics.machineFeature()
        )
    }

    override fun parse(
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
        peripheral: BluetoothDevice,
        context: Context
    ) {
        // getIntValue returns an Int, so a UINT32 with bit 31 set comes back negative.
        val machineFeatures = toEnumSet( characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0),
            FitnessMachineFeature.MachineFeature::class.java)

        // Target Setting Features follow the four bytes of Fitness Machine Features.
        val targetSettings = toEnumSet( characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 4),
            FitnessMachineFeature.TargetSettingFeature::class.java)

        val featureSet = FitnessMachineFeature(machineFeatures, targetSettings)

        val intent = Intent("fmFeaturesUpdated")
        intent.putExtra("BluetoothDevice", peripheral.address)
        intent.putExtra("fmFeatures", featureSet.toJson())
        BroadcastSender.send(context, intent)

        features = featureSet
    }


    /**
     * Bit i maps to the i-th enum constant in declaration order, so constant order must follow bit
     * order. For example, 0b101 gives constants 0 and 2, and 0 gives an empty set. Bits beyond
     * the constants (reserved for future use) are skipped.
     */
    fun <T: Enum<T>> toEnumSet(value: Int, enum: Class<T>) : EnumSet<T> {
        val values = EnumSet.noneOf(enum)

        var i = 0
        var numbers = value
        while (numbers != 0) {
            if (numbers and 0x01 == 0x01)
                enum.enumConstants?.getOrNull(i)?.let { values.add(it) }
            numbers = numbers ushr 1
            i++
        }
        return values
    }
}

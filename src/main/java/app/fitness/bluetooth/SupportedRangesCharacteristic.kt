/*
 * Decodes the machine's supported range characteristics, keeps the results in one
 * FitnessMachineSupportedRanges and broadcasts its JSON after every notification. parse picks a
 * branch by characteristic UUID and checks that the payload is long enough. It then reads minimum,
 * maximum and step, scales them to units and stores one Range through the matching setter. Ranges
 * from earlier notifications stay in place, so each broadcast carries every range seen so far.
 */
package app.fitness.bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.content.Intent
import ble.peripheral.BroadcastSender
import solnotor.fitness.endpoint.FitnessUuids
import parser.CharacteristicParser
import java.util.UUID

class SupportedRangesCharacteristic() : CharacteristicParser {
    /**
     * These are the UUIDs this parser accepts, and each one has a matching branch in parse.
     */
    private var uuids: List<UUID> = listOf(
        FitnessUuids.Characteristics.supportedPowerRangeUuid(),
        FitnessUuids.Characteristics.supportedSpeedRangeUuid(),
        FitnessUuids.Characteristics.supportedHeartRateRangeUuid(),
        FitnessUuids.Characteristics.supportedResistanceRangeUuid(),
        FitnessUuids.Characteristics.supportedInclinationRangeUuid(),
    )
    /**
     * Shared across all calls, so the five ranges, which arrive through separate characteristics,
     * accumulate in one object.
     */
    public var supportedRanges: FitnessMachineSupportedRanges = FitnessMachineSupportedRanges()
    override val serviceUuids: List<UUID> get() { return uuids }

    override fun parse(characteristic: BluetoothGattCharacteristic, value: ByteArray, peripheral: BluetoothDevice, context: Context) {
        // The when compares UUIDs by value, so an unrecognized UUID skips every branch.
        when (characteristic.uuid) {
            FitnessUuids.Characteristics.supportedPowerRangeUuid() -> {
                // Power is little-endian sint16 min and max and a uint16 step in 6 bytes. A
                // shorter payload leaves the previous power range in place.
                if (value.size >= 6) {
                    val minimumPower = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 0).toDouble()
                    val maximumPower = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 2).toDouble()
                    val stepSize = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 4).toDouble()
                    supportedRanges.setPowerRange(FitnessMachineSupportedRanges.Range(minimumPower, maximumPower, stepSize))
                }
            }
            FitnessUuids.Characteristics.supportedSpeedRangeUuid() -> {
                if (value.size >= 6) {
                    // Speed values are unsigned 16-bit with a 0.01 unit, so raw 2000 gives 20.0.
                    val minimumSpeed = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0).toDouble() / 100
                    val maximumSpeed = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 2).toDouble() / 100
                    val stepSize = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 4).toDouble() / 100
                    supportedRanges.setSpeedRange(FitnessMachineSupportedRanges.Range(minimumSpeed, maximumSpeed, stepSize))
                }
            }
            FitnessUuids.Characteristics.supportedHeartRateRangeUuid() -> {
                if (value.size >= 3) {
                    // Heart rate uses one byte per value, and these bytes are read from value
                    // rather than through getIntValue. Masking with 0xFF keeps 200 as 200 instead
                    // of the signed byte value -56.
                    val minimumHeartRate = (value[0].toInt() and 0xFF).toDouble()
                    val maximumHeartRate = (value[1].toInt() and 0xFF).toDouble()
                    val stepSize = (value[2].toInt() and 0xFF).toDouble()
                    supportedRanges.setHeartRateRange(FitnessMachineSupportedRanges.Range(minimumHeartRate, maximumHeartRate, stepSize))
                }
            }
            FitnessUuids.Characteristics.supportedResistanceRangeUuid() -> {
                if (value.size >= 6) {
                    // Resistance is unsigned with a 0.1 unit, so raw 150 gives 15.0.
                    val minimumResistance = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0).toDouble() / 10
                    val maximumResistance = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 2).toDouble() / 10
                    val stepSize = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 4).toDouble() / 10
                    supportedRanges.setResistanceRange(FitnessMachineSupportedRanges.Range(minimumResistance, maximumResistance, stepSize))
                }
            }
            FitnessUuids.Characteristics.supportedInclinationRangeUuid() -> {
                if (value.size >= 6) {
                    // The inclination bounds are signed so a decline can be expressed, e.g. raw
                    // -50 gives -5.0. The step stays unsigned.
                    val minimumInclination = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 0).toDouble() / 10
                    val maximumInclination = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 2).toDouble() / 10
                    val stepSize = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 4).toDouble() / 10
                    supportedRanges.setInclinationRange(FitnessMachineSupportedRanges.Range(minimumInclination, maximumInclination, stepSize))
                }
            }
        }
        // Sent even when no branch matched or the payload was too short, in which case it carries
        // the unchanged ranges.
        BroadcastSender.send(context, Intent("fmSupportedRangesUpdated").also {
            it.putExtra("BluetoothDevice", peripheral.address)
            it.putExtra("fmSupportedRanges", supportedRanges.toJson())
        })
    }
}

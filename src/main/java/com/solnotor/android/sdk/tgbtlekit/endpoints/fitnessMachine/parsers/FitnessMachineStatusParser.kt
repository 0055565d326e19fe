/*
 * Turns fitness machine status notifications into a FitnessMachineStatus value, stores it in
 * status and broadcasts it. parse switches on the first byte as an op code and decodes any
 * parameters that follow it; multi-byte parameters are read from the characteristic starting at
 * offset 1. An unknown op code or an unmatched parameter sets status to null and sends nothing. A
 * payload too short for its parameter returns early and leaves the previous status in place.
 */
package com.solnotor.android.sdk.tgbtlekit.endpoints.fitnessMachine.parsers

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.content.Intent
import ble.peripheral.BroadcastSender
import solnotor.fitness.endpoint.FitnessUuids
import parser.CharacteristicParser
import java.util.UUID

class FitnessMachineStatusParser : CharacteristicParser {
    /**
     * Result of the latest parse that got past its length checks; null after an unrecognised
     * message.
     */
    var status : FitnessMachineStatus? = null
    override var serviceUuids : List<UUID>

    constructor() {
        serviceUuids = listOf(FitnessUuids.Characteristics.machineStatus())
    }

    override fun parse(characteristic: BluetoothGattCharacteristic, value: ByteArray, peripheral: BluetoothDevice, context: Context) {
        // An empty notification changes nothing and sends nothing.
        if(value.isEmpty()) return

        // The parameter bytes after the op code, taken from the characteristic's value; the length
        // guards below count these bytes before any read at offset 1.
        val messageParams = characteristic.value.drop(1)

        // Kotlin bytes are signed, so 0xFF compares as -1, while the other op codes are below 0x80
        // and match as written.
        val fmStatus = when (value[0].toInt()) {
            -0x01 -> FitnessMachineStatus.Reset // 0xFF as a signed byte

            0x01 -> FitnessMachineStatus.TargetSettingReset

            // Any other parameter, or none, gives null.
            0x02 -> when(messageParams.firstOrNull()?.toInt()) {
                0x01 -> FitnessMachineStatus.Finished
                0x02 -> FitnessMachineStatus.StoppedBySafetyKey
                else -> null
            }

            0x03 -> FitnessMachineStatus.StoppedOrPaused

            // With no parameter, or any value other than 1 or 2, the status is read as Paused.
            0x04 -> when(messageParams.firstOrNull()?.toInt()) {
                0x02 -> FitnessMachineStatus.Stopped
                0x01 -> FitnessMachineStatus.StartedOrResumed
                else -> FitnessMachineStatus.Paused
            }

            0x05 -> {
                if(messageParams.count() < 2) return
                // Hundredths of km/h: bytes 0xD0, 0x07 give 2000, which is 20.0.
                val targetSpeed = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1) / 100.0
                FitnessMachineStatus.TargetSpeedChanged(targetSpeed) //Kph
            }

            0x06 -> {
                if(messageParams.count() < 2) return
                // Signed tenths: bytes 0xE7, 0xFF give -25, which is -2.5.
                val targetIncline = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 1) / 10.0
                FitnessMachineStatus.TargetInclineChanged(targetIncline) //Percentage
            }

            0x07 -> {
                // Masking with 0xFF undoes sign extension, so byte 0xC8 becomes 200 rather than
                // -56 and gives 20.0.
                val targetResistanceLevel = messageParams.firstOrNull()?.toInt()?.let { (it and 0xFF) / 10.0 } //Step Value
                if (targetResistanceLevel != null)
                    FitnessMachineStatus.TargetResistanceLevelChanged(targetResistanceLevel)
                else null
            }

            0x08 -> {
                if(messageParams.count() < 2) return
                val targetPower = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 1) //Watt
                FitnessMachineStatus.TargetPowerChanged(targetPower)
            }

            0x09 -> {
                // The same masking keeps heart rates above 127 positive; a missing parameter gives
                // null.
                val targetHeartRate = messageParams.firstOrNull()?.toInt()?.and(0xFF)
                if (targetHeartRate != null) FitnessMachineStatus.TargetHeartRateChanged(targetHeartRate)
                else null
            }

            0x0A -> {
                if(messageParams.count() < 2) return
                val targetKcal = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1) //Kcal
                FitnessMachineStatus.TargetExpendedEnergyChanged(targetKcal)
            }

            0x0B -> {
                if(messageParams.count() < 2) return
                val targetSteps = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1) //Step Value
                FitnessMachineStatus.TargetNumberOfStepsChanged(targetSteps)
            }

            0x0C ->{
                if(messageParams.count() < 2) return
                val targetStrides = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1) //Step Value
                FitnessMachineStatus.TargetNumberOfStridesChanged(targetStrides)
            }

            0x0D -> {
                if(messageParams.count() < 3) return
                val d1 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1)
                val d2 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2)
                val d3 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 3)
                // Little-endian 24-bit value: bytes 0x10, 0x27, 0x00 give 10000.
                val targetDistance = (d3 shl 16) + (d2 shl 8) + d1
                FitnessMachineStatus.TargetDistanceChanged(targetDistance) //Metres
            }

            0x0E -> {
                if(messageParams.count() < 2) return
                val targetDuration = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1) //Seconds
                FitnessMachineStatus.TargetDurationChanged(targetDuration)
            }

            0x15 -> {
                if(messageParams.count() < 2) return
                // Halves: raw 181 gives 90.5.
                val cadence = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1) / 2.0
                FitnessMachineStatus.TargetCadenceChanged(cadence) //RPM
            }

            0x13 -> {
                if(messageParams.count() < 2) return
                // Tenths: raw 2100 gives 210.0.
                val circumference = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1) / 10.0
                FitnessMachineStatus.WheelCircumferenceChanged(circumference)
            }

            0x14 -> {
                when(messageParams.firstOrNull()?.toInt()) {
                    // Parameters 1 to 4 map to the four spin-down states; anything else gives
                    // null.
                    0x01 -> FitnessMachineStatus.SpinDown(FitnessMachineStatus.SpinDownStatus.Requested)
                    0x02 -> FitnessMachineStatus.SpinDown(FitnessMachineStatus.SpinDownStatus.Success)
                    0x03 -> FitnessMachineStatus.SpinDown(FitnessMachineStatus.SpinDownStatus.Error)
                    0x04 -> FitnessMachineStatus.SpinDown(FitnessMachineStatus.SpinDownStatus.Stop)
                    else -> null
                }
            }
            else -> null
        }

        // This is assigned even when the result is null, so an unmatched message clears the
        // earlier status; the early returns above skip this line.
        status = fmStatus

        if(fmStatus != null) {
            val intent = Intent("fmStatusUpdated")
            intent.putExtra("BluetoothDevice", peripheral.address)
            intent.putExtra("fmStatus", fmStatus.toEnvelopeJson())
            BroadcastSender.send(context, intent)
        }
    }
}

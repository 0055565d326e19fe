/*
 * Decodes training status notifications by matching the second byte against
 * FitnessMachineTrainingStatus raw values. A known status is stored and broadcast as JSON.
 */
package app.fitness.bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.content.Intent
import ble.peripheral.BroadcastSender
import com.solnotor.android.sdk.tgbtlekit.endpoints.fitnessMachine.parsers.FitnessMachineTrainingStatus
import solnotor.fitness.endpoint.FitnessUuids
import parser.CharacteristicParser
import java.util.UUID

class TrainingStatusCharacteristic() : CharacteristicParser {

    private var uuids: List<UUID> = listOf(FitnessUuids.Characteristics.trainingStatusUuid())
    var trainingStatus: FitnessMachineTrainingStatus? = null
    override val serviceUuids: List<UUID> get() { return uuids }

    override fun parse(characteristic: BluetoothGattCharacteristic, value: ByteArray, peripheral: BluetoothDevice, context: Context) {
        // A payload shorter than two bytes returns with no change and no broadcast.
        val newStatusValue = value.getOrNull(1) ?: return
        val newStatus = FitnessMachineTrainingStatus.values().find { it.rawValue == newStatusValue }
        // An unknown status byte is ignored, which leaves trainingStatus at its previous value,
        // null before the first match.
        if (newStatus != null) {
            trainingStatus = newStatus
            BroadcastSender.send(context, Intent("fmTrainingStatusUpdated").also {
                it.putExtra("BluetoothDevice", peripheral.address)
                it.putExtra("fmTrainingStatus", newStatus.toJson())
            })
        }
    }
}

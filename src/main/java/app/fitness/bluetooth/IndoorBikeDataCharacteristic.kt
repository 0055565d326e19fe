/*
 * Decodes indoor bike data notifications into one long-lived FitnessMachineIndoorBikeData and
 * broadcasts it as JSON. parse reads a 16-bit flag field, then walks the payload with a shared
 * offset cursor through the companion's little-endian readers. It reads only the fields whose flag
 * is set, in a fixed order. A set bit 0 marks the packet as one of several parts: its fields are
 * merged into bikeData and nothing is sent. A clear bit 0 brings instantaneous speed and ends the
 * sample with a broadcast.
 */
package app.fitness.bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.content.Intent
import ble.peripheral.BroadcastSender
import ble.peripheral.bitsOfBytes
import solnotor.fitness.endpoint.FitnessUuids
import kotlin.jvm.internal.Ref
import parser.CharacteristicParser
import java.util.UUID

class IndoorBikeDataCharacteristic() : CharacteristicParser {

    private var uuids: List<UUID> = listOf(FitnessUuids.Characteristics.indoorBikeDataUuid())
    override val serviceUuids: List<UUID> get() {
        return uuids
    }

    /**
     * Kept across calls, so a field absent from a packet keeps the value from an earlier packet
     * instead of being cleared.
     */
    var bikeData: FitnessMachineIndoorBikeData = FitnessMachineIndoorBikeData()
    var moreData: Boolean = true
    private companion object {
        // Reads the flag bits of the first [count] bytes and advances the offset past those bytes.
        private fun readFlags(bytes: ByteArray, offset: Ref.IntRef, count: Int = 2): List<Boolean> {
            val booleans = bytes.take(count).bitsOfBytes().map { it != 0 }
            offset.element += count
            return booleans
        }
        /**
         * Each reader takes the value at the cursor and moves the cursor by the bytes it consumed,
         * so the next reader starts right after it.
         */
        private fun readUint8(characteristic: BluetoothGattCharacteristic, offset: Ref.IntRef): Int {
            val value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset.element)
            offset.element++
            return value
        }
        private fun readUint16(characteristic: BluetoothGattCharacteristic, offset: Ref.IntRef): Int {
            val value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset.element)
            offset.element += 2
            return value
        }
        private fun readUint24(characteristic: BluetoothGattCharacteristic, offset: Ref.IntRef):Int {
            val low = readUint8(characteristic, offset)
            val middle = readUint8(characteristic, offset)
            val high = readUint8(characteristic, offset)
            // The value is little-endian. For example, bytes 0x10, 0x27, 0x00 give 16 + (39 shl 8)
            // + 0 = 10000.
            return low + (middle shl 8) + (high shl 16)
        }
    }

    override fun parse(characteristic: BluetoothGattCharacteristic, value: ByteArray, peripheral: BluetoothDevice, context: Context) {
        val offset = Ref.IntRef()
        // The flags take two bytes, so the first field starts at offset 2. Indexes up to 12 need
        // bitsOfBytes to yield at least 13 entries.
        val flags = readFlags(value, offset)
        moreData = flags[0]
        val averageSpeedPresent = flags[1]
        val instantaneousCadencePresent = flags[2]
        val averageCadencePresent = flags[3]
        val totalDistancePresent = flags[4]
        val resistanceLevelPresent = flags[5]
        val instantaneousPowerPresent = flags[6]
        val averagePowerPresent = flags[7]
        val expendedEnergyPresent = flags[8]
        val heartRatePresent = flags[9]
        val metabolicEquivalentPresent = flags[10]
        val elapsedTimePresent = flags[11]
        val remainingTimePresent = flags[12]
        // A clear bit 0 means instantaneous speed is present. The raw unit is 0.01, so raw 2550
        // becomes 25.5.
        if(!moreData) {
            bikeData.setInstantaneousSpeed((readUint16(characteristic, offset).toDouble() / 100))
        }
        // These blocks must stay in this order to match the payload layout. Moving or skipping one
        // shifts the offset and misreads every later field.
        if (averageSpeedPresent) {
            bikeData.setAverageSpeed((readUint16(characteristic, offset).toDouble() / 100))
        }
        if (instantaneousCadencePresent) {
            // Cadence comes in half steps, so raw 181 becomes 90.5.
            bikeData.setInstantaneousCadence((readUint16(characteristic, offset).toDouble() / 2))
        }
        if (averageCadencePresent) {
            bikeData.setAverageCadence((readUint16(characteristic, offset).toDouble() / 2))
        }
        if (totalDistancePresent) {
            bikeData.setTotalDistance(readUint24(characteristic, offset))
        }
        if (resistanceLevelPresent) {
            bikeData.setResistanceLevel(readUint16(characteristic, offset))
        }
        if (instantaneousPowerPresent) {
            bikeData.setInstantaneousPower(readUint16(characteristic, offset))
        }
        if (averagePowerPresent) {
            bikeData.setAveragePower(readUint16(characteristic, offset))
        }
        if (expendedEnergyPresent) {
            // One flag covers all three energy fields, read together as 2 + 2 + 1 bytes.
            bikeData.setTotalEnergy(readUint16(characteristic, offset))
            bikeData.setEnergyPerHour(readUint16(characteristic, offset))
            bikeData.setEnergyPerMinute(readUint8(characteristic, offset))
        }
        if (heartRatePresent) {
            bikeData.setHeartRate(readUint8(characteristic, offset))
        }
        if (metabolicEquivalentPresent) {
            // The unit is 0.1, so raw 45 becomes 4.5.
            bikeData.setMetabolicEquivalent((readUint8(characteristic, offset).toDouble() / 10))
        }
        if (elapsedTimePresent) {
            bikeData.setElapsedTime(readUint16(characteristic, offset))
        }
        if (remainingTimePresent) {
            bikeData.setRemainingTime(readUint16(characteristic, offset))
        }
        if (!moreData) {
            BroadcastSender.send(context, Intent("fmIndoorBikeDataSampled").also {
                it.putExtra("BluetoothDevice", peripheral.address)
                it.putExtra("fmIndoorBikeData", bikeData.toJson())
            })
        }
    }
}

/*
 * Streams a firmware payload to a peripheral through two characteristics of one GATT service.
 * After service discovery it writes an opening byte to the command characteristic. Each later
 * command reply whose first byte is 53 releases the next block of up to 2000 bytes, which goes out
 * as 20-byte data writes spaced by delay milliseconds. After each block it broadcasts progress and
 * re-arms a 15 s watchdog whose expiry broadcasts failure. When the payload is drained, it writes
 * a closing command byte and waits for one more 53 reply before broadcasting success.
 */
package ble.endpoints

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.content.Context
import android.content.Intent
import android.util.Log
import gatt.BleGattCallback
import ble.peripheral.BroadcastSender
import ble.peripheral.GattOperation
import com.solnotor.android.sdk.tgbtlekit.GattOperationType
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * payload is consumed from the front as blocks are sliced off, so its remaining size shows how
 * much is left to send.
 */
class OtaEndpoint(private var payload: ByteArray, delay: Int) : BleGattCallback() {

    private val serviceUuid = OtaUuids.baseUuid

    private val executor = Executors.newSingleThreadExecutor()

    /**
     * This is captured once, before payload starts shrinking, so it keeps the total size used as
     * the denominator for progress.
     */
    private val payloadSize = payload.size.toDouble()
    private var completed = false

    var progress: Double = 0.0
        private set
    /**
     * The constructor value and the setter both floor at 5 ms, so a delay of 2 becomes 5.
     */
    var delay = max(5, delay)
        set(value) {
            field = max(5, value)
        }

    var commandCharacteristic: BluetoothGattCharacteristic? = null
        private set
    private var dataCharacteristic: BluetoothGattCharacteristic? = null

    private var watchdogTimer: Timer? = null
    private val scope = CoroutineScope(Dispatchers.Default)

    /**
     * Progress is min(1, 2000 * blocksSent / payloadSize). For 4500 bytes, the blocks are 2000,
     * 2000 and 500, giving progress of 0.444, then 0.889, then 1.333, which is clamped to 1.0.
     */
    private var blocksSent = 0

    override fun handleServices(
        characteristics: List<BluetoothGattCharacteristic>,
        peripheral: BluetoothDevice,
        service: BluetoothGattService,
        context: Context,
        error: Error?
    ) {
        commandCharacteristic =
            characteristics.firstOrNull { it.uuid == OtaUuids.CharacteristicUuids.commandUuid }
        dataCharacteristic =
            characteristics.firstOrNull { it.uuid == OtaUuids.CharacteristicUuids.dataUuid }

        // If either characteristic is absent, nothing is written and no watchdog is armed, so the
        // transfer never starts.
        if (commandCharacteristic == null || dataCharacteristic == null) {
            return
        }

        // The single-thread executor keeps the opening write and the watchdog arming in order with
        // later submitted work.
        executor.submit {
            commandCharacteristic?.let { commandChar ->
                writeToDevice(commandChar, byteArrayOf(0x25))
                scheduleWatchdog(context, peripheral)
            }
        }
    }


    override fun handleValue(
        characteristic: BluetoothGattCharacteristic,
        peripheral: BluetoothDevice,
        value: ByteArray,
        context: Context,
        error: Error?
    ) {
        // Only notifications on the command characteristic drive the transfer.
        if (characteristic.uuid != OtaUuids.CharacteristicUuids.commandUuid) {
            return
        }

        if (value.isEmpty()) {
            notifyFailed(context, peripheral)
            return
        }


        // Only the first byte is checked. Any reply other than 53 aborts the transfer with a
        // failure broadcast.
        when (value.getOrNull(0)) {
            53.toByte() -> {
                // The watchdog is cancelled before the next step, and sendPacket re-arms it after
                // the block finishes.
                invalidateWatchdog()
                when {
                    payload.isNotEmpty() -> {
                        sendNextBlock(context, peripheral)
                    }

                    // awaitingAck is set only after the closing command write. Clearing it means a
                    // repeated 53 reply with an empty payload does nothing.
                    awaitingAck -> {
                        awaitingAck = false
                        BroadcastSender.send(
                            context,
                            Intent(successKey).apply {
                                putExtra("BluetoothDevice", peripheral.address)
                            }
                        )
                    }
                }
            }

            else -> notifyFailed(context, peripheral)
        }
    }

    fun sendNextBlock(context: Context, peripheral: BluetoothDevice) {
        // For a 4500-byte payload, the first call takes 2000 bytes and leaves 2500 in payload.
        val block = payload.copyOfRange(0, minOf(payload.size, blockSize))
        payload = payload.copyOfRange(block.size, payload.size)

        executor.submit { sendPacket(context, peripheral, block) }
    }

    private var awaitingAck: Boolean = false

    /**
     * Each call writes one chunk and schedules itself for the remainder. The executor only orders
     * the launches; the delay and the recursive call run on Dispatchers.Default. A 2000-byte block
     * takes 100 writes with 99 pauses.
     */
    private fun sendPacket(context: Context, peripheral: BluetoothDevice, bytes: ByteArray) {
        // Split block into packets (max 20 bytes each)
        val chunk = bytes.copyOfRange(0, minOf(bytes.size, chunkSize))
        val remaining = bytes.copyOfRange(chunk.size, bytes.size)

        dataCharacteristic?.let { dataChar -> writeToDevice(dataChar, chunk) }

        if (remaining.isNotEmpty()) {
            executor.submit {
                scope.launch {
                    delay(delay.toLong())

                    sendPacket(context, peripheral, remaining)
                }
            }
        } else {
            // This branch runs once per block, after its last chunk has been written.
            blocksSent += 1

            progress = min(1.0, blockSize * blocksSent / payloadSize)
            Log.d(
                "OTAEndpoint",
                "progress ${progress * 100} -> ${progress}"
            )

            BroadcastSender.send(
                context,
                Intent(progressAction).apply {
                    putExtra("BluetoothDevice", peripheral.address)
                    putExtra(progressKey, progress)
                }
            )

            // The peripheral has 15 s to answer with 53 before failure is broadcast.
            scheduleWatchdog(context, peripheral)

            if (payload.isEmpty()) {
                if (completed) {
                    BroadcastSender.send(
                        context,
                        Intent(successKey).apply {
                            putExtra("BluetoothDevice", peripheral.address)
                        }
                    )

                    invalidateWatchdog()
                } else {
                    executor.submit {
                        scope.launch {
                            // The pause before the closing write is the larger of 100 ms and twice
                            // delay. A delay of 5 gives 100 ms, and a delay of 80 gives 160 ms.
                            delay(max(100L, (delay * 2).toLong()))

                            // The flag is set before the write so that the reply to it is read as
                            // the final acknowledgement.
                            awaitingAck = true
                            commandCharacteristic?.let { commandChar ->
                                writeToDevice(commandChar, byteArrayOf(0x28))
                            }
                            scheduleWatchdog(context, peripheral)
                        }
                    }
                }
            }
        }
    }

    /**
     * notifyFailed is reached from an invalid reply or from watchdog expiry. The device address
     * lets receivers tell transfers apart.
     */
    private fun notifyFailed(context: Context, device: BluetoothDevice) {
        invalidateWatchdog()

        BroadcastSender.send(
            context,
            Intent(failedKey).apply {
                putExtra("BluetoothDevice", device.address)
            }
        )
    }

    /**
     * Cancelling the old timer and creating the new one are both posted to the main thread, so
     * they run in posting order. The timer task itself fires on the Timer's own thread.
     */
    private fun scheduleWatchdog(context: Context, device: BluetoothDevice) {
        if (watchdogTimer != null) {
            invalidateWatchdog()
        }

        CoroutineScope(Dispatchers.Main).launch {
            val timer = Timer()
            timer.schedule(object : TimerTask() {
                override fun run() {
                    Log.d("OTAEndpoint", "Watchdog expired -> abort")
                    notifyFailed(context, device)
                }
            }, watchdogTimeout)
            watchdogTimer = timer
        }
    }

    private fun invalidateWatchdog() {
        CoroutineScope(Dispatchers.Main).launch {
            watchdogTimer?.cancel()
            watchdogTimer = null
        }
    }

    private fun writeToDevice(
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray
    ) {
        // The write is skipped when operationCallback is null, because of the safe-call.
        operationCallback?.invoke(
            GattOperation(
                GattOperationType.WRITE_CHARACTERISTIC,
                characteristic,
                value
            )
        )
    }

    override fun needsDescriptorWrite(characteristic: BluetoothGattCharacteristic) = false

    override fun getIdentifier() = serviceUuid

    /**
     * These are the data and command characteristics that handleServices looks for.
     */
    override fun getCharacteristicUuids() = listOf(
        OtaUuids.CharacteristicUuids.dataUuid,
        OtaUuids.CharacteristicUuids.commandUuid,
    )

    override fun reset() {
    }

    companion object {
        /**
         * blockSize sets how many bytes each 53 acknowledgement releases. chunkSize sets the size
         * of each single data write.
         */
        private const val blockSize = 2000
        private const val chunkSize = 20
        private const val watchdogTimeout = 15000L
        private const val progressAction = "otaFirmwareUpdateProgress"
        private const val progressKey = "otaFirmwareUpdateProgressKey"
        private const val successKey = "otaFirmwareUpdateSuccess"
        private const val failedKey = "otaFirmwareUpdateFailed"
    }
}

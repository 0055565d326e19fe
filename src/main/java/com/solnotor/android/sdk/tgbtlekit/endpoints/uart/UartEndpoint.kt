/*
 * Sends UartMessage commands over a GATT characteristic and broadcasts the responses that come
 * back in notifications. Sends queue on one executor thread, which first blocks until the tx
 * characteristic is discovered and rx notifications are enabled. After that, writeLock lets one
 * procedure run at a time, and the procedure manager releases it when the procedure finishes or
 * aborts. Each encoded byte goes out as its own GattOperation through operationCallback. The next
 * byte follows a write result, or a fixed delay when writes are without response. Incoming
 * notification bytes go to the same manager, and both parsed responses and finished requests are
 * broadcast as intents carrying the device address and the message as JSON.
 */
package com.solnotor.android.sdk.tgbtlekit.endpoints.uart

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.content.Context
import android.content.Intent
import android.util.Log
import ble.peripheral.BroadcastSender
import ble.peripheral.GattOperation
import com.solnotor.android.sdk.tgbtlekit.GattOperationType
import gatt.BleGattCallback
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class UartEndpoint : BleGattCallback() {

    override fun getIdentifier(): UUID = UartUuids.serviceUuid
    /**
     * tx is the characteristic frames are written to; rx is the one whose notification setup gates
     * sending.
     */
    override fun getCharacteristicUuids(): List<UUID> =
        listOf(UartUuids.UartCharacteristics.rxUuid(), UartUuids.UartCharacteristics.txUuid())

    /**
     * Milliseconds waited after each no-response byte before the next is written, so a 10-byte
     * frame takes at least about one second.
     */
    val responseTimeout = 100
    /**
     * Set in handleServices just before the discover permit is released.
     */
    var txCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Stored by the descriptor-write callback; broadcasts sent before that carry a null device
     * address.
     */
    private var gatt: BluetoothGatt? = null
    /**
     * Chosen in handleServices; it also decides whether the next byte is triggered by
     * handleWriteResult or by the fixed delay.
     */
    var writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE

    data class UartSendProcedure(
        val message: UartMessage,
        val completion: ((Boolean) -> Unit)?
    ) {
        /**
         * Encoded once when the procedure is built; processRequest shortens it by one byte per
         * write, and as a body property it is not part of the data class equality.
         */
        var bytes = message.encode()
    }

    // Locks used to ensure services readyness, write/notify handling and removal sequence
    var writeLock = Semaphore(1)
    /**
     * Starts with no permits; released when rx notifications are enabled without error, and by
     * reset.
     */
    private var notifyLock = Semaphore(0)
    /**
     * Starts with no permits; released when the tx characteristic is found, and by reset.
     */
    private var discoverLock = Semaphore(0)

    private var procedureManager: UartProcedureManager? = null

    private var executor = Executors.newSingleThreadExecutor()

    init {
        // The four hooks write one byte to tx, broadcast a parsed response, broadcast a sent
        // request, and release the write lock when a procedure ends.
        procedureManager = UartProcedureManager(
            { context, value ->
                operationCallback?.invoke(
                    GattOperation(
                        GattOperationType.WRITE_CHARACTERISTIC,
                        txCharacteristic,
                        value,
                        writeType
                    )
                )

                // Writes without response are completed after a fixed delay
                if (writeType == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) {
                    // The delayed completion runs on a new coroutine, so the following byte is
                    // written from a Default dispatcher thread.
                    CoroutineScope(Dispatchers.Default).launch {
                        delay(responseTimeout.toLong())
                        procedureManager?.onWriteCompleted(context, null)
                    }
                }
            },
            { context, response ->
                Log.d(
                    "UartEndpoint",
                    "onResponseReceived ${response.toJson()}"
                )

                val address = gatt?.device?.address
                val intent = Intent("uartResponseReceived")
                intent.putExtra("BluetoothDevice", address)
                intent.putExtra("uartMessage", response.toJson())
                BroadcastSender.send(context, intent)
            },
            { context, sentMessage ->
                Log.d(
                    "UartEndpoint",
                    "process -> onRequestSent ${sentMessage.toJson()}"
                )

                val address = gatt?.device?.address
                val intent = Intent("uartRequestSent")
                intent.putExtra("BluetoothDevice", address)
                intent.putExtra("uartMessage", sentMessage.toJson())
                BroadcastSender.send(context, intent)
            },
            { writeLock.release() }
        )

        // Queued first on the single-thread executor, so every later runProcedure waits behind it
        // until both readiness permits are taken.
        executor.submit {
            awaitReady()
        }
    }

    private fun awaitReady() {
        // Blocks the executor thread; the permits may be released in either order, since each
        // semaphore keeps its permit until acquired.
        discoverLock.acquire(); notifyLock.acquire()
    }

    private fun runProcedure(context: Context, procedure: UartSendProcedure) {
        // Timeout of 5 seconds for each sent command
        val hasWriteLock = writeLock.tryAcquire(5, TimeUnit.SECONDS)

        if (hasWriteLock) {
            // startProcedure only writes the first byte and returns; the remaining bytes follow
            // from write callbacks, off this executor.
            procedureManager?.startProcedure(context, procedure)
        } else {
            // No permit was taken, so none is given back; the caller learns the send failed.
            procedure.completion?.invoke(false)
        }
    }

    override fun reset() {
        // Releasing both readiness permits lets an awaitReady still blocked on the executor
        // return.
        notifyLock.release()

        discoverLock.release()

        // The write lock is released too, when a procedure holds it
        if (writeLock.availablePermits() == 0) writeLock.release()
    }

    private fun submitProcedure(procedure: UartSendProcedure, context: Context) {
        executor.submit {
            this.runProcedure(context, procedure)
        }
    }

    override fun handleServices(
        characteristics: List<BluetoothGattCharacteristic>,
        peripheral: BluetoothDevice,
        service: BluetoothGattService,
        context: Context,
        error: Error?
    ) {
        val txChar =
            characteristics.firstOrNull { it.uuid == UartUuids.UartCharacteristics.txUuid() }

        Log.d("UartEndpoint", "didDiscover tx characteristic found ${txChar != null}")

        txChar?.run {
            txCharacteristic = this
            // The comparison is exact, so only a characteristic whose properties are just
            // PROPERTY_WRITE_NO_RESPONSE gets no-response writes; one that also has PROPERTY_WRITE
            // gets WRITE_TYPE_DEFAULT.
            writeType = when (properties) {
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE -> BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                else -> BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            }

            // If tx is never found, queued sends stay blocked until reset.
            discoverLock.release()
        }
    }

    override fun handleDescriptorWrite(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        peripheral: BluetoothDevice,
        error: Error?
    ) {
        this.gatt = gatt
        Log.d("UartEndpoint", "didUpdateNotificationStateFor ${characteristic.uuid} - ${UartUuids.UartCharacteristics.rxUuid()}")

        // A failed write or any other characteristic leaves notifyLock untouched, so sends keep
        // waiting.
        if (error == null && characteristic.uuid == UartUuids.UartCharacteristics.rxUuid()) {
            notifyLock.release()
        }
    }

    override fun handleValue(
        characteristic: BluetoothGattCharacteristic,
        peripheral: BluetoothDevice,
        value: ByteArray,
        context: Context,
        error: Error?
    ) {
        // Raw chunks go straight to the manager, which treats a chunk as a frame boundary only
        // when it is exactly one "!" or "#".
        procedureManager?.onBytesReceived(context, this.gatt, value)
    }

    override fun handleWriteResult(
        characteristic: BluetoothGattCharacteristic,
        peripheral: BluetoothDevice,
        context: Context,
        error: Error?
    ) {
        // Reached for acknowledged writes; a non-null error aborts the current procedure with a
        // false completion.
        procedureManager?.onWriteCompleted(context, error)
    }

    /**
     * Returns at once; completion later gets false on a 5-second lock timeout or a write error,
     * and true once every byte is written.
     */
    fun send(context: Context, message: UartMessage, completion: ((Boolean) -> Unit)?) {
        val command = message.command
        val parameters = message.parameters
        val hasCompletion = completion != null

        Log.d(
            "UartEndpoint",
            "send cmd: " + command + " params: " + parameters + " hasCompletion: " + hasCompletion
        )

        submitProcedure(UartSendProcedure(message, completion), context)
    }
}

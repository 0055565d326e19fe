/*
 * Drives one dumbbell device over its GATT service. It decodes status, weight-load, repetition and
 * control-point values into shared state, sends them out as broadcast intents, and writes commands
 * to the control point and movement characteristics. Control-point commands run on a single-thread
 * executor whose first task blocks until notifications on the control point are reported enabled.
 * After that, each command takes the one permit of commandPermits, becomes pendingProcedure and is
 * written. The matching response notification in handleValue, or a failed write in
 * handleWriteResult, calls complete, which runs the caller's completion and frees the permit for
 * the next command. Movement requests bypass this queue and are settled by handleWriteResult
 * alone.
 */
package com.solnotor.android.sdk.tgbtlekit.endpoints.dumbbells

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.content.Context
import android.content.Intent
import android.util.Log
import gatt.BleGattCallback
import com.solnotor.android.sdk.tgbtlekit.GattOperationType
import ble.peripheral.BroadcastSender
import ble.peripheral.GattOperation
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

/**
 * Endpoint for the dumbbells GATT service. Control-point commands go out one at a time, and each
 * waits for its response notification. Movement requests are written directly and skip that queue.
 */
class DumbbellsEndpoint : BleGattCallback() {
    /**
     * Accumulates status fields that arrive in separate notifications and responses. It is mutated
     * in place and not reassigned here, so currentStatus always reflects the latest value of each
     * field.
     */
    private var statusBuilder = StatusData()
    /**
     * Last decoded repetition notification. It is set to null after a tracking configuration is
     * accepted, and it is read by broadcastRepetition.
     */
    var repetitionData: RepetitionData? = null

    /**
     * Movement type waiting for its write result. It is kept while the movement characteristic is
     * still unknown, so handleServices can resend it.
     */
    private var pendingMovement: DumbbellsMovementType? = null
    private var movementCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Completion for the current movement write. handleWriteResult invokes and clears it, and
     * requestMovement clears it at once when no characteristic is available.
     */
    private var movementCallback: ((Boolean) -> Unit)? = null

    private var controlPointCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Command whose response is awaited. The executor task sets it before writing and complete
     * clears it; complete also compares against it to decide whether to release commandPermits.
     */
    private var pendingProcedure: ControlPointProcedure? = null

    /**
     * A single permit, so at most one control-point command is in flight. The executor task takes
     * it and complete gives it back.
     */
    private val commandPermits = Semaphore(1)
    /**
     * Starts at zero, so the executor's first task, awaitResponse, blocks until
     * handleDescriptorWrite releases it. This holds back every queued command until control-point
     * notifications are on.
     */
    private val responseSignal = Semaphore(0)
    /**
     * Single thread, so tasks run strictly in submission order. A task blocked on a semaphore
     * holds back all later commands.
     */
    private lateinit var executor: ExecutorService
    /**
     * Set when control-point notifications are enabled. setStatus uses it to broadcast the cleared
     * repetition data.
     */
    private var connectedDevice: BluetoothDevice? = null

    /**
     * Collects fields that arrive separately from the status, weight-load and control-point values.
     */
    private data class StatusData(
        var status: DumbbellsStatusData.Status? = null,
        var configuration: DumbbellsStatusData.Configuration? = null,
        var weightLoad: Double? = null,
        var weightLoadConfidence: Int? = null,
        var isCalibrated: Boolean? = null,
    ) {
        /**
         * Returns null until status, weightLoad and configuration have all been received;
         * confidence and calibration may stay null. For example, a status notification that
         * arrives before any weight-load value yields null, so broadcastStatus sends nothing.
         */
        fun build(): DumbbellsStatusData? {
            val s = status ?: return null
            val wl = weightLoad ?: return null
            val cfg = configuration ?: return null
            return DumbbellsStatusData(
                status = s,
                configuration = cfg,
                weightLoad = wl,
                weightLoadConfidence = weightLoadConfidence,
                isCalibrated = isCalibrated
            )
        }
    }

    /**
     * Updated only after a movement write succeeds, so it keeps the previous type when the write
     * fails.
     */
    var lastMovementType: DumbbellsMovementType = DumbbellsMovementType.unknown

    override fun getIdentifier(): UUID = DumbbellsUuids.serviceUuid

    init {
        // Queued first, so it runs before any command task submitted by enqueue.
        executor = Executors.newSingleThreadExecutor()
        executor.submit(Runnable { awaitResponse() })
    }

    /**
     * Blocks the executor thread. It is submitted only from init, so it gates the start of the
     * queue once.
     */
    private fun awaitResponse() {
        responseSignal.acquire()
    }

    /**
     * Hands the write to operationCallback as a GattOperation rather than writing directly. When
     * operationCallback is null, nothing is written and no write result follows.
     */
    private fun writeCharacteristic(characteristic: BluetoothGattCharacteristic, bytes: ByteArray) {
        Log.d("DumbbellsEndpoint", "writeCharacteristic ${characteristic.uuid} - ${bytes.map { it.toInt() }}")
        operationCallback?.invoke(
            GattOperation(
                GattOperationType.WRITE_CHARACTERISTIC,
                characteristic,
                bytes
            )
        )
    }

    /**
     * The completion gets UsageStatisticsData only when the 0xA3 response succeeds with a length
     * byte from 14 to 17. A timeout, a failure or any other length gives null.
     */
    fun usageStatistics(completion: ((UsageStatisticsData?) -> Unit)?) {
        enqueue(
            ControlPointProcedure(
                command = ControlPointProcedure.Command.usageStatistics,
                completion = { result ->
                    completion?.invoke(result as? UsageStatisticsData)
                }
            )
        )
    }

    /**
     * Shares command id 0xA3 with usageStatistics and differs only in the parameter byte. The
     * result is TimingStatisticsData only when the response length byte is at least 18; otherwise
     * the completion gets null.
     */
    fun timingStatistics(completion: ((TimingStatisticsData?) -> Unit)?) {
        enqueue(
            ControlPointProcedure(
                command = ControlPointProcedure.Command.timingStatistics,
                completion = { result ->
                    completion?.invoke(result as? TimingStatisticsData)
                }
            )
        )
    }


    /**
     * Sends nothing while currentStatus is null, that is, until status, weight load and
     * configuration are all known. The status is built twice, once for the log and once for the
     * intent.
     */
    fun broadcastStatus(context: Context, peripheral: BluetoothDevice) {
        Log.d("DumbbellsEndpoint", "DumbbellsStatusData ${currentStatus()?.toJson()}")
        currentStatus()?.let { status ->
            BroadcastSender.send(context, Intent("dumbbellStatusUpdated").apply {
                putExtra("BluetoothDevice", peripheral.address)
                putExtra("dumbbellStatusData", status.toJson())
            })
        }
    }

    /**
     * Always sends the intent. When repetitionData is null the data extra is left out, which is
     * how a cleared count is reported.
     */
    fun broadcastRepetition(context: Context, peripheral: BluetoothDevice) {
        Log.d("DumbbellsEndpoint", "DumbbellsRepetitionData ${repetitionData?.toJson()}")
        BroadcastSender.send(context, Intent("dumbbellRepUpdated").apply {
            putExtra("BluetoothDevice", peripheral.address)
            repetitionData?.let { putExtra("dumbbellRepData", it.toJson()) }
        })
    }

    /**
     * Reset dumbbell repetitions.
     */
    fun resetRepetitions(completion: ((Boolean) -> Unit)?) {
        // Response id 0x26 completes it with the success flag. A timeout or a failed write passes
        // null, which this completion maps to false.
        enqueue(
            ControlPointProcedure(
                command = ControlPointProcedure.Command.resetRepetitions,
                completion = { result -> completion?.invoke(result as? Boolean == true) }
            )
        )
    }

    /**
     * Set dumbbell led.
     */
    fun setLed(ledMode: DumbbellsLedMode, ledColor: DumbbellsLedColor, completion: ((Boolean) -> Unit)?) {
        // With mode off, only the mode byte is sent and ledColor is ignored (see toBytes).
        // Response id 0x12 completes it.
        enqueue(
            ControlPointProcedure(
                command = ControlPointProcedure.Command.setLed(ledMode, ledColor),
                completion = { result -> completion?.invoke(result as? Boolean == true) }
            )
        )
    }


    /**
     * Set next movement type to recognize.
     * If a type was set from a previous call, it will be discarded in favor of the new one.
     * If null is passed as movement type, the parameter will be reset to unknown.
     */
    fun requestMovement(type: DumbbellsMovementType?, completion: ((Boolean) -> Unit)?) {
        // Stored before the write so that handleWriteResult can record it as lastMovementType on
        // success. It also lets handleServices resend it if the characteristic is not yet known.
        pendingMovement = type ?: DumbbellsMovementType.unknown
        movementCallback = completion

        // Without a movement characteristic the caller gets false at once, but pendingMovement is
        // kept. A later handleServices then writes it with the callback already cleared.
        movementCharacteristic?.let { writeCharacteristic(it, byteArrayOf(pendingMovement!!.rawValue)) } ?: run {
            movementCallback = null
            completion?.invoke(false)
        }
    }

    /**
     * Set dumbbells configuration.
     */
    fun setStatus(
        context: Context,
        configuration: DumbbellsStatusData.Configuration,
        completion: ((Boolean) -> Unit)?
    ) {
        enqueue(
            ControlPointProcedure(
                command = ControlPointProcedure.Command.setStatus(configuration),
                completion = { result ->
                    val accepted = result as? Boolean == true

                    if (accepted && configuration == DumbbellsStatusData.Configuration.tracking) {
                        // Runs only after an accepted tracking configuration. The old count is
                        // dropped, and an intent without data is broadcast once control-point
                        // notifications have been enabled.
                        repetitionData = null
                        connectedDevice?.let { broadcastRepetition(context, it) }
                    }
                    completion?.invoke(accepted)
                }
            )
        )
    }

    override fun handleServices(
        characteristics: List<BluetoothGattCharacteristic>,
        peripheral: BluetoothDevice,
        service: BluetoothGattService,
        context: Context,
        e: Error?
    ) {
        // An earlier characteristic is kept when the list lacks one, since a null result from find
        // skips the assignment.
        characteristics.find { it.uuid == DumbbellsUuids.Characteristics.controlPointUuid }?.let { controlPointCharacteristic = it }
        characteristics.find { it.uuid == DumbbellsUuids.Characteristics.movementUuid }?.let { movementCharacteristic = it }
        // Resends a movement that was requested before the movement characteristic was known.
        pendingMovement?.let {
            requestMovement(it, movementCallback)
        }
    }

    override fun handleDescriptorWrite(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        peripheral: BluetoothDevice,
        e: Error?
    ) {
        // Only a successful descriptor write on the control point counts here. It records the
        // device and opens the command queue by releasing responseSignal; other descriptor writes
        // are ignored.
        if (e == null && characteristic.uuid == DumbbellsUuids.Characteristics.controlPointUuid) {
            connectedDevice = peripheral
            Log.d("DumbbellsEndpoint", "release sem_cpCharacteristic")
            responseSignal.release()
        }
    }

    override fun handleValue(
        characteristic: BluetoothGattCharacteristic,
        peripheral: BluetoothDevice,
        bytes: ByteArray,
        context: Context,
        e: Error?
    ) {
        // Empty values are ignored for every characteristic.
        if (bytes.isEmpty()) return

        // These helpers read characteristic.value rather than bytes, through Android's
        // getIntValue. It returns null when the offset plus the width runs past the value, and it
        // reads multi-byte formats little-endian.
        fun u8(offset: Int): Int? =
            characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset)

        fun u16(offset: Int): Int? =
            characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset)

        fun u32(offset: Int): Int =
            characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, offset)

        when (characteristic.uuid) {
            // The first byte must match a Status rawValue. An unknown code is ignored and nothing
            // is broadcast.
            DumbbellsUuids.Characteristics.statusUuid -> {
                bytes.firstOrNull()
                    ?.let { b -> DumbbellsStatusData.Status.entries.firstOrNull { it.rawValue == b } }
                    ?.let {
                        statusBuilder.status = it
                        broadcastStatus(context, peripheral)
                    }
            }

            DumbbellsUuids.Characteristics.weightLoadUuid -> {
                // The first byte, taken as a Kotlin Byte, becomes the weight, and an optional
                // second byte becomes the confidence.
                val wl = bytes.firstOrNull()?.toDouble() ?: return
                val conf = if (bytes.size >= 2) bytes[1].toInt() else null

                // Broadcasts only on change, so a repeated notification with the same pair is not
                // sent again.
                if (statusBuilder.weightLoad != wl || statusBuilder.weightLoadConfidence != conf) {
                    statusBuilder.weightLoad = wl
                    statusBuilder.weightLoadConfidence = conf
                    broadcastStatus(context, peripheral)
                }
            }

            // Layout: byte 0 goes to exercisingTime, bytes 1-2 to activeTime, bytes 3 to 5 to the
            // average times, then pairs of movement type and count from byte 6. Missing fields
            // read as 0.
            DumbbellsUuids.Characteristics.repetitionUuid -> {
                val repetition = u8(0) ?: 0
                val activeTime = u16(1) ?: 0

                val avgTimes = RepetitionTimingData(
                    concentric = u8(3) ?: 0,
                    excentric = u8(4) ?: 0,
                    tension = u8(5) ?: 0
                )

                val movements = mutableListOf<MovementCountData>()
                var offset = 6
                // Reads a pair only while both of its bytes exist. For a 10-byte value, pairs
                // start at 6 and 8; at offset 10 the test 11 < 10 fails, so an odd trailing byte
                // is skipped.
                while (offset + 1 < characteristic.value.size) {
                    // A type code with no matching entry becomes unknown, so the pair is kept
                    // rather than dropped.
                    val type = u8(offset++)?.let { value ->
                        DumbbellsMovementType.entries.firstOrNull { it.rawValue == value.toByte() }
                    } ?: DumbbellsMovementType.unknown

                    val count = u8(offset++) ?: 0
                    movements.add(MovementCountData(type, count))
                }

                // Pairs with a zero count are dropped before the data is stored.
                movements.removeAll { it.count == 0 }

                repetitionData = RepetitionData(
                    movement = movements,
                    exercisingTime = repetition,
                    activeTime = activeTime,
                    averageRecordedTimes = avgTimes
                )

                broadcastRepetition(context, peripheral)
            }

            DumbbellsUuids.Characteristics.controlPointUuid -> {
                Log.d("DumbbellsEndpoint", "controlPoint ${bytes.map { it.toInt() }}")
                // Values too short to hold the command id and the result are ignored.
                if (bytes.size < 4) return

                // Control point response: byte 2 is the command id, byte 3 the result (0 = success)
                if (bytes.firstOrNull() == 0.toByte()) {
                    val commandId = bytes.getOrNull(2)
                    val status = bytes.getOrNull(3)
                    val success = status == 0.toByte()

                    when (commandId) {
                        // Response to setStatus. The pending procedure is completed only when it
                        // is a setStatus command, and on success the requested configuration is
                        // stored and broadcast.
                        0x02.toByte() -> {
                            pendingProcedure?.let {
                                if (it.command is ControlPointProcedure.Command.setStatus) {
                                    complete(it, success)
                                    if (success) {
                                        statusBuilder.configuration = (it.command as ControlPointProcedure.Command.setStatus).configuration
                                        broadcastStatus(context, peripheral)
                                    }
                                }
                            }

                            // A longer success response whose byte 4 is the calibration
                            // configuration carries a calibration report. Byte 5 is the counter
                            // and byte 6 the outcome, with an unknown outcome treated as
                            // genericError.
                            if (success && bytes.size >= 7) {
                                val cfgByte = bytes.getOrNull(4)
                                if (cfgByte == DumbbellsStatusData.Configuration.calibration.rawValue) {
                                    val weight = bytes.getOrNull(5) ?: 0
                                    val outcomeRaw = bytes.getOrNull(6)

                                    val outcome = DumbbellsCalibrationData.Outcome.entries
                                        .firstOrNull { it.rawValue == outcomeRaw }
                                        ?: DumbbellsCalibrationData.Outcome.genericError

                                    val calibrationData = DumbbellsCalibrationData(
                                        counter = weight.toInt(),
                                        outcome = outcome
                                    )

                                    Log.d("DumbbellsEndpoint", "DumbbellsCalibrationData ${calibrationData.toJson()}")
                                    BroadcastSender.send(context, Intent("dumbbellCalibrationUpdated").apply {
                                        putExtra("BluetoothDevice", peripheral.address)
                                        putExtra("dumbbellCalibData", calibrationData.toJson())
                                    })

                                    // When needsRecalibration is true, the configuration is set
                                    // back to idle, isCalibrated is set only for an ok outcome,
                                    // and the status is rebroadcast.
                                    if (calibrationData.needsRecalibration()) {
                                        statusBuilder.configuration = DumbbellsStatusData.Configuration.idle
                                        if (calibrationData.outcome == DumbbellsCalibrationData.Outcome.ok) {
                                            statusBuilder.isCalibrated = true
                                        }

                                        broadcastStatus(context, peripheral)
                                    }

                                }
                            }
                        }
                        // Response to readStatus. Byte 4 is the configuration and byte 5, when
                        // present, is 0 for calibrated; an unknown configuration code leaves the
                        // state untouched.
                        0x82.toByte() -> {
                            Log.d("DumbbellsEndpoint", "read status result $success")
                            val status =
                                if (success && bytes.size >= 5) bytes.getOrNull(4) else null

                            status?.let {
                                val configuration = DumbbellsStatusData.Configuration.entries
                                    .firstOrNull { c -> c.rawValue == it }

                                configuration?.let { cfg ->
                                    if (bytes.size >= 6) {
                                        statusBuilder.isCalibrated =
                                            bytes.getOrNull(5) == 0.toByte()
                                    }

                                    statusBuilder.configuration = cfg
                                    broadcastStatus(context, peripheral)
                                }
                            }

                            // On success the completion gets currentStatus, which can still be
                            // null if status or weight load have not arrived.
                            pendingProcedure?.let { p ->
                                if (success) complete(p, currentStatus())
                                else complete(p)
                            }
                        }
                        // Responses to setLed and resetRepetitions complete with just the success
                        // flag.
                        0x12.toByte(), 0x26.toByte() -> {
                            pendingProcedure?.let { complete(it, success) }
                        }
                        // Checkup response. It is decoded and broadcast only on success with a
                        // fifth byte present, and the pending procedure is then completed with
                        // that data or with nothing.
                        0x89.toByte() -> {
                            val status =
                                if (success && bytes.size >= 5) bytes.getOrNull(4) else null

                            val checkupData = status?.let {
                                // From the command id on: fromBytes skips the id and result bytes.
                                val data = DumbbellsCheckupData.fromBytes(bytes.copyOfRange(2, bytes.size))

                                Log.d("DumbbellsEndpoint", "DumbbellsCheckupData ${data?.toJson()}")
                                BroadcastSender.send(context, Intent("dumbbellCheckupUpdated").apply {
                                    putExtra("BluetoothDevice", peripheral.address)
                                    putExtra("dumbbellCheckData", data?.toJson())
                                })
                                data
                            }

                            pendingProcedure?.let { p ->
                                if (success) complete(p, checkupData)
                                else complete(p)
                            }
                        }
                        0xA3.toByte() -> {
                            val timingStatistics = if (success) {
                                // Byte 1 selects the payload: 18 or more decodes timing
                                // statistics, 14 to 17 decodes usage statistics, and anything less
                                // gives null. The 32-bit fields start at byte 4 in steps of 4.
                                val size = bytes.getOrNull(1)?.toInt() ?: 0

                                when {
                                    size >= 18 -> {
                                        val data = TimingStatisticsData(
                                            movementsTime = u32(4),
                                            reps = u32(8),
                                            concentric = u32(12),
                                            excentric  = u32(16)
                                        )
                                        Log.d("DumbbellsEndpoint", "DumbbellsTimingStatistics ${data.toJson()}")
                                        BroadcastSender.send(context, Intent("dumbbellsTimingStatisticsUpdated").apply {
                                            putExtra("BluetoothDevice", peripheral.address)
                                            putExtra("dumbbellsTimingStatistics", data.toJson())
                                        })
                                        data
                                    }
                                    size >= 14 -> {
                                        val data = UsageStatisticsData(
                                            movementsTime = u32(4),
                                            activeTime    = u32(8),
                                            exercisingTime = u32(12)
                                        )
                                        Log.d("DumbbellsEndpoint", "DumbbellsUsageStatistics ${data.toJson()}")
                                        BroadcastSender.send(context, Intent("dumbbellsUsageStatisticsUpdated").apply {
                                            putExtra("BluetoothDevice", peripheral.address)
                                            putExtra("dumbbellsUsageStatistics", data.toJson())
                                        })
                                        data
                                    }
                                    else -> null
                                }
                            } else null

                            // Completed even on failure, with null, so the permit is freed.
                            pendingProcedure?.let { p -> complete(p, timingStatistics) }
                        }
                        0xA4.toByte() -> {
                            // The error log needs at least 16 bytes, holding three 32-bit counters
                            // at bytes 4, 8 and 12.
                            val errorLog = if (success && bytes.size >= 16) {
                                val data = ErrorLogData(
                                    i2cErrorsCount = u32(4),
                                    dryErrorsCount = u32(8),
                                    beltRequests = u32(12)
                                )
                                Log.d("DumbbellsEndpoint", "DumbbellsErrorLog ${data.toJson()}")
                                BroadcastSender.send(context, Intent("dumbbellsErrorLogUpdated").apply {
                                    putExtra("BluetoothDevice", peripheral.address)
                                    putExtra("dumbbellsErrorLog", data.toJson())
                                })
                                data
                            } else null

                            pendingProcedure?.let { p -> complete(p, errorLog) }
                        }
                    }
                }
            }
        }
    }

    override fun handleWriteResult(
        characteristic: BluetoothGattCharacteristic,
        peripheral: BluetoothDevice,
        context: Context,
        e: Error?
    ) {
        val uuid = characteristic.uuid
        val value = characteristic.value
        Log.d("DumbbellsEndpoint", "didWriteValueFor $uuid - $value")

        when (uuid) {
            DumbbellsUuids.Characteristics.controlPointUuid -> {
                // A failed write completes the command at once with null, which frees the permit.
                // A successful write waits for the response notification instead.
                if (e != null) {
                    pendingProcedure?.let { complete(it) }
                }
            }
            DumbbellsUuids.Characteristics.movementUuid -> {
                // The movement write is settled here. On success the type becomes
                // lastMovementType; in both cases the pending type is cleared, then the callback
                // runs and is cleared.
                val success = e == null
                if (success) {
                    pendingMovement?.let { lastMovementType = it }
                }
                pendingMovement = null
                movementCallback?.invoke(success)
                movementCallback = null
            }
        }
    }

    /**
     * handleValue decodes four of these; the movement characteristic is only written.
     */
    override fun getCharacteristicUuids(): List<UUID> = listOf(
        DumbbellsUuids.Characteristics.movementUuid,
        DumbbellsUuids.Characteristics.controlPointUuid,
        DumbbellsUuids.Characteristics.repetitionUuid,
        DumbbellsUuids.Characteristics.weightLoadUuid,
        DumbbellsUuids.Characteristics.statusUuid
    )

    /**
     * True for every characteristic except the control point, which is written and indicates but
     * is not read. responseSignal is released only when notifications on the control point are
     * reported enabled.
     */
    override fun needsRead(characteristic: BluetoothGattCharacteristic): Boolean {
        return characteristic.uuid != DumbbellsUuids.Characteristics.controlPointUuid
    }

    override fun reset() {

    }

    /**
     * Pairs a command with a completion that takes an untyped result. complete casts the result to
     * the type expected for the command before calling it.
     */
    private data class ControlPointProcedure(
        val command: Command,
        val completion: ((Any?) -> Unit)?,
    ) {
        sealed class Command {
            data object readStatus : Command()
            data class setStatus(val configuration: DumbbellsStatusData.Configuration) : Command()
            data object resetRepetitions : Command()
            data class setLed(val ledMode: DumbbellsLedMode, val ledColor: DumbbellsLedColor) : Command()
            data object usageStatistics : Command()
            data object timingStatistics : Command()
            data object errorLog : Command()
        }

        /**
         * The first byte is the command id and the second is the number of parameter bytes that
         * follow. For example, setLed with mode off gives 0x12, 0x01, mode, and any other mode
         * gives 0x12, 0x02, mode, color.
         */
        fun toBytes(): ByteArray = when (command) {
            is Command.readStatus -> byteArrayOf(0x82.toByte(), 0x00)

            is Command.setStatus -> byteArrayOf(0x02.toByte(), 0x01.toByte(), command.configuration.rawValue.toByte())

            is Command.resetRepetitions -> byteArrayOf(0x26.toByte(), 0x00.toByte())

            is Command.setLed -> {
                if (command.ledMode == DumbbellsLedMode.off) {
                    byteArrayOf(0x12.toByte(), 0x01.toByte(), command.ledMode.rawValue.toByte())
                } else {
                    byteArrayOf(0x12.toByte(), 0x02.toByte(), command.ledMode.rawValue.toByte(), command.ledColor.rawValue.toByte())
                }
            }

            is Command.usageStatistics -> byteArrayOf(0xA3.toByte(), 0x01.toByte(), 0x00.toByte())

            is Command.timingStatistics -> byteArrayOf(0xA3.toByte(), 0x01.toByte(), 0x01.toByte())

            is Command.errorLog -> byteArrayOf(0xA4.toByte(), 0x00.toByte())
        }
    }

    /**
     * Does not block the caller: the work runs on the executor, behind awaitResponse and any
     * earlier command.
     */
    private fun enqueue(procedure: ControlPointProcedure) {
        Log.d("DumbbellsEndpoint", "enqueue command ${procedure.command}")

        executor.submit(Runnable {
            // Waits up to 6000 ms for the previous command to finish. On timeout this command is
            // completed with null without being sent, and later commands keep waiting their turn.
            val acquired = commandPermits.tryAcquire(6000, TimeUnit.MILLISECONDS)
            if (!acquired) {
                Log.d("DumbbellsEndpoint", "enqueue FAIL")
                complete(procedure)
                return@Runnable
            }

            // Set before the write, so a response arriving on the GATT thread finds the right
            // procedure.
            pendingProcedure = procedure
            Log.d("DumbbellsEndpoint", "enqueue OK ${controlPointCharacteristic != null}")

            // Writes only when handleServices has found the control point characteristic.
            controlPointCharacteristic?.let { characteristic ->
                writeCharacteristic(characteristic, procedure.toBytes())
            }
        })
    }

    /**
     * Calls the completion with the result cast to the command's type, so a wrong type or the
     * default null reaches the caller as null.
     */
    private fun complete(procedure: ControlPointProcedure, result: Any? = null) {
        when (procedure.command) {
            is ControlPointProcedure.Command.readStatus ->
                procedure.completion?.invoke(result as? DumbbellsStatusData)

            is ControlPointProcedure.Command.resetRepetitions,
            is ControlPointProcedure.Command.setStatus,
            is ControlPointProcedure.Command.setLed ->
                procedure.completion?.invoke(result as? Boolean)

            is ControlPointProcedure.Command.usageStatistics ->
                procedure.completion?.invoke(result as? UsageStatisticsData)

            is ControlPointProcedure.Command.timingStatistics ->
                procedure.completion?.invoke(result as? TimingStatisticsData)

            is ControlPointProcedure.Command.errorLog ->
                procedure.completion?.invoke(result as? ErrorLogData)
        }

        // Clears and gives the permit back only when this procedure is still the pending one. A
        // timed-out procedure never became pending and holds no permit.
        if (procedure == pendingProcedure) {
            pendingProcedure = null
            commandPermits.release()
        }
    }

    /**
     * Command 0xA4. The completion gets ErrorLogData only for a successful response of at least 16
     * bytes.
     */
    fun errorLog(completion: ((ErrorLogData?) -> Unit)?) {
        enqueue(
            ControlPointProcedure(
                command = ControlPointProcedure.Command.errorLog,
                completion = { result ->
                    completion?.invoke(result as? ErrorLogData)
                }
            )
        )
    }

    /**
     * Read dumbbell status.
     */
    fun readStatus(completion: ((DumbbellsStatusData?) -> Unit)? = null) {
        // After a successful 0x82 response the completion gets currentStatus, which can be null
        // until status and weight load have been received.
        enqueue(
            ControlPointProcedure(
                command = ControlPointProcedure.Command.readStatus,
                completion = { result ->
                    completion?.invoke(result as? DumbbellsStatusData)
                }
            )
        )
    }

    /**
     * Built fresh on each call from the accumulated fields.
     */
    fun currentStatus(): DumbbellsStatusData? = statusBuilder.build()
}

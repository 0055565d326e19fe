/*
 * Drives one Bluetooth fitness machine service: it hands incoming characteristic values to parsers
 * chosen by machine type, stores the status, features, training status and ranges that arrive back
 * as JSON broadcasts, and runs control point procedures. A procedure is a list of commands written
 * one at a time; each write waits for a result broadcast on "fmControlPointResultReceived", where
 * a success writes the next command and any other result ends the procedure. Procedures run on one
 * worker thread, which first waits until service discovery and descriptor writes release two
 * semaphores. A one-permit lock then keeps at most one procedure pending. Resistance and
 * inclination are written directly, without response, outside that queue.
 */
package solnotor.fitness.endpoint

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.core.content.ContextCompat
import app.fitness.bluetooth.FitnessMachineControlCommand
import app.fitness.bluetooth.FitnessMachineResponseHandler
import app.fitness.bluetooth.FitnessMachineSupportedRanges
import app.fitness.bluetooth.IndoorBikeDataCharacteristic
import app.fitness.bluetooth.RowerDataReceiver
import app.fitness.bluetooth.StairClimberDataParser
import app.fitness.bluetooth.StepClimberDataParser
import app.fitness.bluetooth.SupportedRangesCharacteristic
import app.fitness.bluetooth.TrainingStatusCharacteristic
import app.fitness.bluetooth.TreadmillDataParser
import gatt.BleGattCallback
import parser.CharacteristicParser
import parser.matchesUuid
import ble.peripheral.BroadcastSender
import ble.peripheral.GattOperation
import ble.peripheral.xorHashesMatch
import com.solnotor.android.sdk.tgbtlekit.GattOperationType
import com.solnotor.android.sdk.tgbtlekit.endpoints.fitnessMachine.FitnessMachineType
import com.solnotor.android.sdk.tgbtlekit.endpoints.fitnessMachine.parsers.CrossTrainerDataParser
import com.solnotor.android.sdk.tgbtlekit.endpoints.fitnessMachine.parsers.FitnessMachineControlPoint
import com.solnotor.android.sdk.tgbtlekit.endpoints.fitnessMachine.parsers.FitnessMachineControlPoint.Result
import com.solnotor.android.sdk.tgbtlekit.endpoints.fitnessMachine.parsers.FitnessMachineFeature
import com.solnotor.android.sdk.tgbtlekit.endpoints.fitnessMachine.parsers.FitnessMachineFeatureParser
import com.solnotor.android.sdk.tgbtlekit.endpoints.fitnessMachine.parsers.FitnessMachineStatus
import com.solnotor.android.sdk.tgbtlekit.endpoints.fitnessMachine.parsers.FitnessMachineStatusParser
import com.solnotor.android.sdk.tgbtlekit.endpoints.fitnessMachine.parsers.FitnessMachineTrainingStatus
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

/**
 * machineType only decides which data parsers init adds.
 */
class FitnessMachineEndpoint(private val machineType: FitnessMachineType) : BleGattCallback() {

    private val endpointUuid: UUID = FitnessUuids.serviceUuid()
    /**
     * Kept in registration order; handleValue gives each value to every parser whose UUIDs match,
     * so more than one may parse the same value.
     */
    private val parsers = ArrayList<CharacteristicParser>()

    private var status: FitnessMachineStatus? = null
    private var feature: FitnessMachineFeature? = null
    private var trainingStatus: FitnessMachineTrainingStatus? = null
    private var supportedRanges: FitnessMachineSupportedRanges? = null
    /**
     * Set on the worker thread once the lock is taken and cleared when the procedure finishes;
     * controlPointReceiver reads it to decide what to write next.
     */
    var pendingProcedure: ControlPointProcedure? = null
        private set

    /**
     * Filled in handleServices; while null, every procedure finishes at once with Result.unknown.
     */
    private var controlPointCharacteristic: BluetoothGattCharacteristic? = null
    private var resistanceCharacteristic: BluetoothGattCharacteristic? = null
    private var inclinationCharacteristic: BluetoothGattCharacteristic? = null

    /** Kept from discovery for the calls that come without one. */
    private var context: Context? = null

    /**
     * One permit, taken before a procedure starts and released only by completeProcedure or when
     * writeCommand runs out of commands.
     */
    private val procedureLock = Semaphore(1)

    /**
     * Both start with no permits, so the task queued in init blocks the executor thread until
     * handleServices or handleDescriptorWrite has released each one once.
     */
    private val readSemaphore = Semaphore(0)
    private val writeSemaphore = Semaphore(0)
    /**
     * A single thread runs tasks in submission order, so the startup task from init holds back
     * every procedure submitted after it.
     */
    private val executor = Executors.newSingleThreadExecutor()


    init {
        parsers.addAll(listOf(
            FitnessMachineStatusParser(),
            FitnessMachineFeatureParser(),
            FitnessMachineResponseHandler(),
            SupportedRangesCharacteristic(),
            TrainingStatusCharacteristic()
        ))

        // A known type adds its own data parser; any other type adds all six, so whichever data
        // characteristic the machine exposes gets parsed.
        when (machineType) {
            FitnessMachineType.rower -> parsers.add(RowerDataReceiver())
            FitnessMachineType.treadmill -> parsers.add(TreadmillDataParser())
            FitnessMachineType.indoorBike -> parsers.add(IndoorBikeDataCharacteristic())
            FitnessMachineType.crossTrainer -> parsers.add(CrossTrainerDataParser())
            FitnessMachineType.stepClimber -> parsers.add(StepClimberDataParser())
            FitnessMachineType.stairClimber -> parsers.add(StairClimberDataParser())
            else -> parsers.addAll(listOf(
                TreadmillDataParser(),
                RowerDataReceiver(),
                IndoorBikeDataCharacteristic(),
                StepClimberDataParser(),
                CrossTrainerDataParser(),
                StairClimberDataParser()
            ))
        }

        // block the procedure queue until service discovery has released both semaphores
        executor.submit {
            readSemaphore.acquire()
            writeSemaphore.acquire()
        }
    }

    /**
     * Gathers the UUIDs every parser listens to, plus resistance and inclination, which no parser
     * handles but which must be found for setResistance and setInclination.
     */
    override fun getCharacteristicUuids(): List<UUID> {
        val uuids = ArrayList<UUID>()
        for (parser in parsers) {
            uuids += parser.serviceUuids
        }
        val ftmsUuids = FitnessUuids.Characteristics
        uuids += arrayOf(ftmsUuids.resistance(), ftmsUuids.inclination())
        return uuids
    }

    override fun getIdentifier(): UUID {
        return this.endpointUuid
    }

    override fun reset() {}

    fun registerParser(parser: CharacteristicParser) {
        // A parser whose UUID list matches by xorHashesMatch is removed and the new one is
        // appended at the end; with no match it is simply appended.
        val index = parsers.indexOfFirst { it.serviceUuids.xorHashesMatch(parser.serviceUuids) }
        if (index != -1) {
            parsers.removeAt(index)
        }
        parsers.add(parser)
    }

    override fun handleServices(
        characteristics: List<BluetoothGattCharacteristic>, peripheral: BluetoothDevice, service: BluetoothGattService, context: Context, error: Error?
    ) {
        Log.d("FitnessMachineEndpoint", "didDiscover services")
        // The application context is kept for sendHeartRate, which receives no context of its own.
        this.context = context.applicationContext
        // Unregistering first keeps a repeated discovery from registering the same receivers
        // twice.
        unregisterReceivers(context)
        ContextCompat.registerReceiver(context, this.statusReceiver, IntentFilter("fmStatusUpdated"), ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(context, this.featuresReceiver, IntentFilter("fmFeaturesUpdated"), ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(context, this.trainingStatusReceiver, IntentFilter("fmTrainingStatusUpdated"), ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(context, this.supportedRangesReceiver, IntentFilter("fmSupportedRangesUpdated"), ContextCompat.RECEIVER_NOT_EXPORTED)

        val uuids = FitnessUuids.Characteristics

        // With no control point there is nothing to wait for, so both permits are released now; a
        // control point without a machine status characteristic frees the write permit now and
        // leaves the read permit to the control point's descriptor write.
        when (val controlPointCharacteristic = characteristics.firstOrNull { it.uuid == uuids.controlPoint() }) {
            null -> {
                // no control point characteristic, set semaphores as already available and continue
                readSemaphore.release()
                writeSemaphore.release()
            }
            else -> {
                this.controlPointCharacteristic = controlPointCharacteristic
                if (characteristics.none { it.uuid == uuids.machineStatus() }) {
                    writeSemaphore.release()
                }
            }
        }

        characteristics.firstOrNull { it.uuid == uuids.resistance() }?.let {
            this.resistanceCharacteristic = it
        }

        characteristics.firstOrNull { it.uuid == uuids.inclination() }?.let {
            this.inclinationCharacteristic = it
        }
    }

    /**
     * A control point read that failed with an error is turned into an unknown result broadcast,
     * so the pending procedure is completed by controlPointReceiver instead of waiting for a
     * response.
     */
    fun onReadFailed(
        characteristic: BluetoothGattCharacteristic,
        peripheral: BluetoothDevice,
        context: Context,
        error: Error?
    ) {
        if (characteristic.uuid == FitnessUuids.Characteristics.controlPoint() && error != null) {
            BroadcastSender.send(context, Intent("fmControlPointResultReceived")
                .putExtra("fmControlPointResult", Result.unknown.toJson())
                .putExtra("BluetoothDevice", peripheral.address))
        }
    }

    override fun handleDescriptorWrite(
        gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, peripheral: BluetoothDevice, error: Error?
    ) {
        // A failed descriptor write releases no permit.
        if (error != null) {
            return
        }

        // Each of these two descriptor writes releases one of the permits the startup task waits
        // for.
        when (characteristic.uuid) {
            FitnessUuids.Characteristics.machineStatus() -> writeSemaphore.release()
            FitnessUuids.Characteristics.controlPoint() -> readSemaphore.release()
        }
    }

    override fun handleValue(
        characteristic: BluetoothGattCharacteristic, peripheral: BluetoothDevice, value: ByteArray, context: Context, error: Error?
    ) {
        // Every matching parser receives the value, not only the first.
        val readParsers = parsers.filter { it.matchesUuid(characteristic.uuid) }
        readParsers.forEach { it.parse(characteristic, value, peripheral, context) }
    }

    fun sendCommand(
            context: Context, command: FitnessMachineControlCommand, completion: ((Result) -> Unit)?
    ) {
        sendCommands(context, listOf(command), completion)
    }

    fun sendCommands(
        context: Context, commands: List<FitnessMachineControlCommand>, completion: ((Result) -> Unit)?
    ) {
        // An empty list never reaches the executor; the completion runs at once on the caller's
        // thread with Result.unknown.
        if (commands.isNotEmpty()) {
            val procedure = ControlPointProcedure(commands, completion)

            submitProcedure(procedure, context)
        } else {
            completion?.invoke(Result.unknown)
        }
    }

    private fun submitProcedure(procedure: ControlPointProcedure, context: Context) {
        executor.submit {
            // if procedure cannot acquire lock, call completion with unknown result
            val isLockAcquired = procedureLock.tryAcquire(5000, TimeUnit.MILLISECONDS)
            // The wait happens on the single executor thread, so procedures queued behind this one
            // wait too, each up to 5000 ms for the lock.
            if (isLockAcquired) {
                // With no control point, completeProcedure gives the lock straight back; otherwise
                // the procedure becomes pending, the result receiver is registered and the first
                // command is written.
                if (controlPointCharacteristic != null) {
                    this.pendingProcedure = procedure
                    ContextCompat.registerReceiver(context, controlPointReceiver, IntentFilter("fmControlPointResultReceived"), ContextCompat.RECEIVER_NOT_EXPORTED)
                    writeCommand(procedure, context)
                } else {
                    completeProcedure(procedure, Result.unknown, context)
                }
            } else {
                // This procedure took no lock and is not the pending one, so it gives nothing back
                // and leaves the running procedure alone, even one with equal commands.
                procedure.completion?.invoke(Result.unknown)
            }
        }
    }

    /**
     * Called from the worker thread and from controlPointReceiver. The check uses data class
     * equality over commands and completion; only the pending procedure has a registered receiver
     * to remove, so one finished before becoming pending leaves the receiver alone. The lock is
     * released in every case.
     */
    private fun completeProcedure(procedure: ControlPointProcedure, result: Result, context: Context) {
        procedure.completion?.invoke(result)
        if (procedure == pendingProcedure) {
            pendingProcedure = null
            context.unregisterReceiver(controlPointReceiver)
        }
        procedureLock.release()
    }

    /**
     * Writes one command per call, and the next one only after controlPointReceiver sees
     * Result.success. Example with commands A and B: the first call writes A, a success writes B,
     * and a second success finds nextCommand null and ends the procedure with Result.success.
     */
    private fun writeCommand(procedure: ControlPointProcedure, context: Context) {
        val characteristic = this.controlPointCharacteristic
        characteristic?.let {
            val nextCommand = procedure.nextCommand()
            nextCommand?.let {
                Log.d(
                    "FitnessMachineEndpoint",
                    "writeCharacteristic ${nextCommand.javaClass.simpleName} - ${nextCommand.toBytes().map { b -> b.toInt() }} - ${characteristic.uuid}"
                )
                operationCallback?.invoke(GattOperation(GattOperationType.WRITE_CHARACTERISTIC, characteristic, it.toBytes()))
            } ?: run {
                procedure.completion?.invoke(Result.success)
                this.pendingProcedure = null
                context.unregisterReceiver(controlPointReceiver)
                this.procedureLock.release()
            }
        } ?: completeProcedure(procedure, Result.unknown, context)
    }

    /**
     * Does nothing until discovery has found a resistance characteristic.
     */
    fun setResistance(level: Int) {
        val characteristic = resistanceCharacteristic ?: return
        // Clamps to 0..255 and keeps the low byte: 300 becomes 255 and is sent as 0xFF, -5 becomes
        // 0, and 200 goes out as 0xC8 although Kotlin shows that byte as -56.
        val clampedLevel: Byte = Math.max(0, Math.min(255, level)).toByte()
        operationCallback?.invoke(GattOperation(GattOperationType.WRITE_CHARACTERISTIC, characteristic, byteArrayOf(clampedLevel), BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE))
    }

    fun setInclination(level: Int) {
        val characteristic = inclinationCharacteristic ?: return
        // Same clamping as setResistance; the write asks for no response, so no result comes back.
        val clampedLevel: Byte = Math.max(0, Math.min(255, level)).toByte()
        operationCallback?.invoke(GattOperation(GattOperationType.WRITE_CHARACTERISTIC, characteristic, byteArrayOf(clampedLevel), BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE))
    }

    fun unregisterReceivers(context: Context) {
        try {
            context.unregisterReceiver(statusReceiver)
            context.unregisterReceiver(featuresReceiver)
            context.unregisterReceiver(trainingStatusReceiver)
            context.unregisterReceiver(supportedRangesReceiver)
        } catch (e: Exception) {
            // receivers may not be registered yet
        }
    }

    /**
     * Each of these receivers parses the JSON extra and replaces the stored value; an intent
     * without the extra is ignored.
     */
    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val jsonData = intent?.getStringExtra("fmStatus") ?: return
            Log.d("FitnessMachineEndpoint", "onStatusUpdated $jsonData")
            this@FitnessMachineEndpoint.status = FitnessMachineStatus.fromJson(jsonData)
        }
    }

    private val featuresReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val jsonData = intent?.getStringExtra("fmFeatures") ?: return
            Log.d("FitnessMachineEndpoint", "onFeaturesUpdated $jsonData")
            // This is the value isHeartRateSendSupported checks for the heart-rate target setting.
            this@FitnessMachineEndpoint.feature = FitnessMachineFeature.fromJson(jsonData)
        }
    }

    private val supportedRangesReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val jsonData = intent?.getStringExtra("fmSupportedRanges") ?: return
            Log.d("FitnessMachineEndpoint", "onSupportedRangesUpdated $jsonData")
            this@FitnessMachineEndpoint.supportedRanges = FitnessMachineSupportedRanges.fromJson(jsonData)
        }
    }

    private val trainingStatusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val jsonData = intent?.getStringExtra("fmTrainingStatus") ?: return
            Log.d("FitnessMachineEndpoint", "onTrainingStatusUpdated $jsonData")
            this@FitnessMachineEndpoint.trainingStatus = FitnessMachineTrainingStatus.fromJson(jsonData)
        }
    }

    /**
     * Registered only while a procedure is pending; a result that arrives with no pending
     * procedure is dropped.
     */
    private val controlPointReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (context == null) return
            val jsonData = intent?.getStringExtra("fmControlPointResult") ?: return
            val result = Result.fromJson(jsonData)
            Log.d("FitnessMachineEndpoint", "onControlPointResultAvailable $result")
            this@FitnessMachineEndpoint.pendingProcedure?.let {
                when (result) {
                    Result.success -> writeCommand(it, context)
                    else -> completeProcedure(it, result, context)
                }
            }
        }
    }

    /** Sends the heart rate as the machine's target heart rate (control point opcode 0x06). */
    fun sendHeartRate(heartRate: Int) {
        // The completion is null, so the result is discarded; before handleServices has stored a
        // context nothing is sent.
        context?.let { sendCommand(it, FitnessMachineControlCommand.SetTargetHeartRate(heartRate), null) }
    }

    /** The machine has a control point and lists the heart-rate target among its target settings. */
    fun isHeartRateSendSupported(): Boolean =
        controlPointCharacteristic != null && feature?.targetSettings?.contains(FitnessMachineFeature.TargetSettingFeature.HeartRate) == true

    fun hasResistanceCharacteristic(): Boolean {
        return this.resistanceCharacteristic != null
    }

    /**
     * index is declared in the body, so data class equals and hashCode ignore it: two procedures
     * with the same commands and completion compare equal whatever their progress.
     */
    data class ControlPointProcedure(
        val commands: List<FitnessMachineControlCommand>,
        val completion: ((Result) -> Unit)?
    ) {
        // position of the next command to write
        private var index = 0

        /**
         * Returns each command once in list order, then null from then on: with two commands, the
         * calls give the first, the second, then null.
         */
        fun nextCommand(): FitnessMachineControlCommand? {
            if (index < commands.size) {
                val command = commands[index]
                index++
                return command
            }
            return null
        }
    }

}

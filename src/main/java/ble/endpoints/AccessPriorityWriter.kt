/*
 * Writes a user access priority string and a package name to two characteristics of one GATT
 * service and reports the combined outcome through a single callback. handleServices keeps the two
 * characteristics. The constructor starts a single-thread executor whose first task blocks on a
 * semaphore with no permits, so writes queued by writeAccessPriorityAndPackage wait until
 * onServiceDiscoveryDone releases one. performWrites then passes an MTU request and the two writes
 * to operationCallback. handleWriteResult records each outcome and, once both are known and a
 * callback is set, calls it once and clears that state.
 */
package ble.endpoints

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.content.Context
import ble.peripheral.GattOperation
import com.solnotor.android.sdk.tgbtlekit.GattOperationType
import gatt.BleGattCallback
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore

class AccessPriorityWriter : BleGattCallback() {

    override fun getIdentifier(): UUID = BleUuids.serviceUuid

    override fun getCharacteristicUuids(): List<UUID> =
        listOf(
            BleUuids.CharacteristicUuids.userAccessPriorityUuid,
            BleUuids.CharacteristicUuids.packageNameUuid
        )

    private var userAccessPriorityCharacteristic: BluetoothGattCharacteristic? = null

    private var packageNameCharacteristic: BluetoothGattCharacteristic? = null

    /**
     * Starts with zero permits, so the first acquire blocks until a release.
     */
    private var writeSemaphore: Semaphore = Semaphore(0)

    /**
     * One thread, so submitted tasks run one at a time in submission order, behind the blocking
     * task from init.
     */
    private var executor: ExecutorService

    private var completionCallback: ((Result<Boolean>) -> Unit)? = null

    /**
     * Null means no result yet in the current run; otherwise true when the write came back with no
     * error.
     */
    private var userAccessWriteSucceeded: Boolean? = null
    private var packageNameWriteSucceeded: Boolean? = null

    init {
        executor = Executors.newSingleThreadExecutor()
        // Holds the executor until a permit is released, so queued writes wait for it.
        executor.submit {
            awaitWritePermit()
        }
    }

    private fun awaitWritePermit() {
        writeSemaphore.acquire(1)
    }

    fun writeAccessPriorityAndPackage(
        userAccessPriority: String,
        packageName: String,
        completion: (Result<Boolean>) -> Unit
    ) {
        // Set before the writes are queued, so their results find it.
        completionCallback = completion
        executor.submit {
            performWrites(userAccessPriority, packageName)
        }
    }

    private fun releaseWritePermit() {
        writeSemaphore.release()
    }

    /** Discovery has found the characteristics, so the queued writes may go ahead. */
    override fun onServiceDiscoveryDone() = releaseWritePermit()

    /**
     * Reports success without consulting the recorded write results, and leaves completionCallback
     * set.
     */
    fun onOperationsCompleted() {
        completionCallback?.invoke(Result.success(true))
    }

    private fun performWrites(userAccessPriority: String, packageName: String) {
        writeSemaphore.tryAcquire()

        // The MTU request goes to operationCallback before either write.
        operationCallback?.invoke(GattOperation(GattOperationType.REQUEST_MTU))

        // A write is sent only if handleServices found this characteristic; otherwise its result
        // is never recorded and the completion callback is not called.
        userAccessPriorityCharacteristic?.let { characteristic ->
            operationCallback?.invoke(GattOperation(
                GattOperationType.WRITE_CHARACTERISTIC, characteristic, userAccessPriority.encodeToByteArray()
            ))
        }

        packageNameCharacteristic?.let { characteristic ->
            operationCallback?.invoke(GattOperation(
                GattOperationType.WRITE_CHARACTERISTIC, characteristic, packageName.encodeToByteArray()
            ))
        }

        releaseWritePermit()
    }

    /**
     * Each characteristic is the first one whose UUID matches; with no match, the previously
     * stored characteristic is kept.
     */
    @SuppressLint("MissingPermission")
    override fun handleServices(
        characteristics: List<BluetoothGattCharacteristic>,
        peripheral: BluetoothDevice,
        service: BluetoothGattService,
        context: Context,
        error: Error?
    ) {
        // Obtain UserAccessPriority characteristic
        characteristics.firstOrNull { it.uuid == BleUuids.CharacteristicUuids.userAccessPriorityUuid }?.let {
            userAccessPriorityCharacteristic = it
        }

        // Obtain PackageName characteristic
        characteristics.firstOrNull { it.uuid == BleUuids.CharacteristicUuids.packageNameUuid }?.let {
            packageNameCharacteristic = it
        }
    }

    override fun handleValue(
        characteristic: BluetoothGattCharacteristic,
        peripheral: BluetoothDevice,
        value: ByteArray,
        context: Context,
        error: Error?
    ) {
        // Nothing to do on reads.
    }

    override fun handleWriteResult(
        characteristic: BluetoothGattCharacteristic,
        peripheral: BluetoothDevice,
        context: Context,
        error: Error?
    ) {
        super.handleWriteResult(characteristic, peripheral, context, error)

        val characteristicUuid = characteristic.uuid
        // Results for any other characteristic change neither flag but still reach the check
        // below.
        if (characteristicUuid == BleUuids.CharacteristicUuids.userAccessPriorityUuid) {
            userAccessWriteSucceeded = error == null
        } else if (characteristicUuid == BleUuids.CharacteristicUuids.packageNameUuid) {
            packageNameWriteSucceeded = error == null
        }

        // Local copies let the null checks below smart-cast to a non-null function and Booleans.
        val localCompletionCallback = completionCallback
        val userWriteResult = userAccessWriteSucceeded
        val packageNameWriteResult = packageNameWriteSucceeded
        // Waits until both results are in; e.g. after only the package name write reports,
        // userAccessWriteSucceeded is still null and nothing is called.
        if (localCompletionCallback == null ||
            userWriteResult == null ||
            packageNameWriteResult == null) {
            return
        }

        // Reported once per run: the next run starts with no callback and no results.
        completionCallback = null
        userAccessWriteSucceeded = null
        packageNameWriteSucceeded = null

        // Example: package name write true, user access write false gives a failure with "user
        // access priority write failed".
        localCompletionCallback(when {
            (packageNameWriteResult && userWriteResult) -> Result.success(true)
            (packageNameWriteResult && !userWriteResult) -> Result.failure(Exception("user access priority write failed"))
            (!packageNameWriteResult && userWriteResult) -> Result.failure(Exception("package name write failed"))
            else -> Result.failure(Exception("package name and user access priority write failed"))
        })
    }

}

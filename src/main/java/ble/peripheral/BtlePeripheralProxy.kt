/*
 * Runs one Android GATT client connection on behalf of a set of endpoint callbacks, which are
 * keyed by service UUID, and lets only one GATT operation run at a time. Discovery, connection
 * events and the endpoints (through setRequestCallback) all add work through enqueue.
 * performNextRequest takes the Mutex gate, arms a 2000 ms timeout and issues one operation. The
 * GATT callback that completes it, or the timeout, calls finishCurrentRequest, which frees the
 * gate and starts the next operation. Connection changes update gatt, tell the listener on the
 * main thread and, on a clean disconnect, drop all endpoints and pending work.
 */
package ble.peripheral

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import gatt.BleGattCallback
import com.solnotor.android.sdk.tgbtlekit.GattOperationType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import java.util.LinkedList
import java.util.UUID

@SuppressLint("MissingPermission")
open class BtlePeripheralProxy(
    private val context: Context,
    private val listener: ConnectionListener?
) : BluetoothGattCallback() {

    /**
     * Assigned when STATE_CONNECTED arrives and cleared on disconnect or on any non-success
     * status. Queued operations are issued on this field through null-safe calls, so they do
     * nothing while it is null.
     */
    var gatt: BluetoothGatt? = null
        private set
    /**
     * Entries are stored under getIdentifier(), but every callback looks them up by
     * characteristic.service.uuid. An endpoint therefore receives reads, writes, descriptor
     * results and notifications only if its identifier equals its service's UUID.
     */
    private val endpoints: MutableMap<UUID, BleGattCallback> = mutableMapOf()
    /**
     * FIFO of waiting operations. It is only changed under the proxy's monitor: in enqueue, in
     * finishCurrentRequest, and in the synchronized block on disconnect. performNextRequest polls
     * it while one of these holds the lock.
     */
    private val pendingRequests: LinkedList<GattOperation> = LinkedList()
    /**
     * Locked while one operation is in flight. It is used as a flag through isLocked and never
     * suspends a second caller, because enqueue and finishCurrentRequest only start work when it
     * is free.
     */
    private val operationGate = Mutex()
    /**
     * Runs the per-operation timeout on the main thread. removeCallbacksAndMessages(null) on it
     * cancels whatever timeout is pending.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Both methods are launched on MainScope, so they run later on the main thread, not inside the
     * GATT callback.
     */
    interface ConnectionListener {
        fun onDeviceConnected(device: BluetoothDevice)
        fun onDeviceDisconnected(device: BluetoothDevice)
    }

    /**
     * newState is only interpreted when status is GATT_SUCCESS. Any other status is treated as a
     * disconnect, whatever newState says.
     */
    override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {

        if (status == BluetoothGatt.GATT_SUCCESS) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    Log.d(TAG, "onConnectionStateChange STATE_CONNECTED ${gatt != null}")
                    // Posted asynchronously, so the listener may run after this.gatt has already
                    // been assigned below.
                    MainScope().launch {
                        gatt?.device?.let { listener?.onDeviceConnected(it) }
                    }
                    this.gatt = gatt

                    // A device with exactly this name skips service discovery, and every
                    // registered endpoint gets reset() instead. A null name becomes an empty
                    // string here and never matches.
                    if ("MenuUnlocker_MU" == gatt?.device?.name.orEmpty()) {
                        endpoints.values.forEach {
                            it.reset()
                        }
                    } else {
                        // Discovery goes through the queue like any other operation;
                        // onServicesDiscovered releases the gate.
                        enqueue(GattOperation(GattOperationType.DISCOVER_SERVICES))
                    }
                }

                BluetoothProfile.STATE_CONNECTING -> {
                    Log.d(TAG, "onConnectionStateChange STATE_CONNECTING")
                }

                BluetoothProfile.STATE_DISCONNECTING -> {
                    Log.d(TAG, "onConnectionStateChange STATE_DISCONNECTING")
                }

                BluetoothProfile.STATE_DISCONNECTED -> {
                    Log.d(TAG, "onConnectionStateChange STATE_DISCONNECTED")
                    MainScope().launch {
                        gatt?.device?.let { listener?.onDeviceDisconnected(it) }
                    }
                    // toList copies the values before unregisterEndpoints removes them from the
                    // map. After a reconnect, endpoints must be registered again.
                    unregisterEndpoints(endpoints.values.toList())
                    if(gatt != null) {
                        // The queue is cleared first, so finishCurrentRequest only frees the gate
                        // and the timeout and does not start a dropped operation.
                        synchronized(this) {
                            pendingRequests.clear()
                            finishCurrentRequest()
                        }
                        this.gatt = null
                    }
                }

                else -> {
                    Log.d(TAG, "onConnectionStateChange state $newState")
                }
            }

        } else {
            // On an error status the listener hears of a disconnect and gatt is cleared, but
            // unlike STATE_DISCONNECTED the queue and the endpoints are kept.
            MainScope().launch {
                gatt?.device?.let { listener?.onDeviceDisconnected(it) }
            }
            when(status) {
                8 -> Log.d(TAG, "onConnectionStateChange Device went out of range")
                19 -> Log.d(TAG, "onConnectionStateChange Disconnected by device")
                22 -> Log.d(TAG, "onConnectionStateChange Issue with bond ")
                62, 133 -> Log.d(TAG, "onConnectionStateChange Device not found ")
                else -> Log.d(TAG, "onConnectionStateChange $status - $newState")
            }
            this.gatt = null
        }

        super.onConnectionStateChange(gatt, status, newState)
    }

    /**
     * The DISCOVER_SERVICES operation is finished first, so any operation queued below starts as
     * soon as it is enqueued. Each pair of service and endpoint is tested by matching the
     * service's characteristics against the endpoint's UUID list.
     */
    override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {

        finishCurrentRequest()

        gatt?.services?.forEach { service ->
            Log.d(
                TAG, "service ${service.uuid} - ${service.type} - ${service.characteristics.size}")
            endpoints.values.forEach { endpoint ->
                val characteristicFilter = endpoint.getCharacteristicUuids()
                val filteredCharacteristics = service.characteristics.filter {
                    characteristicFilter.contains(it.uuid)
                }
                // A pair with no matching characteristic gets no handleServices call and queues
                // nothing.
                val canHandle = filteredCharacteristics.isNotEmpty()

                if (canHandle) {
                    Log.d(TAG,"filtered characteristics ${filteredCharacteristics.size} - ${service.characteristics.map { it.uuid }}")
                    gatt.device?.let { dev ->
                        endpoint.handleServices(
                            filteredCharacteristics,
                            dev,
                            service,
                            context,
                            null
                        )
                    }
                    // One operation is queued per matching property bit, in the order
                    // getCharacteristicProperties returns. For example, a READ|NOTIFY
                    // characteristic queues a read and then a descriptor write, if the endpoint
                    // asks for both.
                    filteredCharacteristics.forEach { characteristic ->
                        Log.d(
                            TAG,
                            "getCharacteristicProperties ${characteristic.uuid} - ${characteristic.properties} -> ${getCharacteristicProperties(characteristic.properties)}"
                        )
                        getCharacteristicProperties(characteristic.properties).forEach { property ->
                            when(property){
                                BluetoothGattCharacteristic.PROPERTY_READ ->{
                                    if(endpoint.needsRead(characteristic)) {
                                        enqueue(GattOperation(GattOperationType.READ_CHARACTERISTIC, characteristic))
                                    }
                                }
                                // A characteristic with both NOTIFY and INDICATE yields two list
                                // entries, so needsDescriptorWrite is asked twice for it.
                                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PROPERTY_INDICATE ->{
                                    if(endpoint.needsDescriptorWrite(characteristic)) {
                                        enqueue(GattOperation(GattOperationType.WRITE_DESCRIPTOR, characteristic))
                                    }
                                }
                                else -> {}
                            }
                        }
                    }
                }

                // This is called once per pair of service and endpoint, not once per discovery.
                // For example, 3 services and 2 endpoints give 6 calls.
                endpoint.onServiceDiscoveryDone()
            }
        }

        super.onServicesDiscovered(gatt, status)
    }

    /**
     * This is the older two-argument overload, which reads the data from characteristic.value.
     * Notifications are not queued operations, so the gate is left untouched.
     */
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic?
    ) {
        Log.d(TAG, "onCharacteristicChanged deprecated ${characteristic?.uuid} - ${characteristic?.value?.decodeToString()}")
        super.onCharacteristicChanged(gatt, characteristic)
        if(characteristic != null && gatt != null) {
            notifyEndpoint(characteristic, gatt, characteristic.value)
        }
    }


    override fun onCharacteristicWrite(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic?,
        status: Int
    ) {
        super.onCharacteristicWrite(gatt, characteristic, status)
        Log.d(TAG, "onCharacteristicWrite ${characteristic?.uuid} $status")
        Log.d(TAG, "-> on Characteristic Write ${characteristic?.uuid} $status")
        Log.d(TAG, "${gatt?.device?.name} unlock")

        // The gate is freed before the endpoint is told, so the next queued operation may already
        // be running when handleWriteResult executes.
        finishCurrentRequest()

        characteristic?.let { char ->
            endpoints[char.service.uuid]?.let { endpoint ->
                gatt?.device?.let { dev ->
                    when(status){
                        BluetoothGatt.GATT_SUCCESS -> {
                            endpoint.handleWriteResult(
                                char,
                                dev,
                                context,
                                null
                            )
                        }
                        else -> {
                            Log.d(TAG, "onCharacteristicWrite ${char.uuid} failure $status")
                            // The error message is the decimal status, e.g. status 5 gives
                            // Error("5").
                            val error = Error(status.toString())
                            endpoint.handleWriteResult(
                                char,
                                dev,
                                context,
                                error
                            )
                        }
                    }
                }
            }
        }

    }

    /**
     * The status is not passed on: handleValue gets the characteristic's current value with a null
     * error in every case.
     */
    override fun onCharacteristicRead(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic?,
        status: Int
    ) {
        val uuidChar = characteristic?.uuid
        val value = characteristic?.value
        val valueString = value?.decodeToString()
        val uuidService = characteristic?.service?.uuid
        Log.d(TAG, "-> onCharacteristicRead $uuidChar - $valueString - $uuidService")
        finishCurrentRequest()
        super.onCharacteristicRead(gatt, characteristic, status)
        characteristic?.let { char ->
            if (gatt == null) {
                // This returns from onCharacteristicRead itself, after the request has already
                // been finished above.
                return
            }
            gatt.device?.let { dev ->
                endpoints[char.service.uuid]?.let { endpoint ->
                    endpoint.handleValue(
                        char,
                        dev,
                        char.value,
                        context,
                        null
                    )
                }

            }
        }
    }

    override fun onDescriptorWrite(
        gatt: BluetoothGatt?,
        descriptor: BluetoothGattDescriptor?,
        status: Int
    ) {
        super.onDescriptorWrite(gatt, descriptor, status)

        val writtenCharacteristic = descriptor?.characteristic
        val uuid = writtenCharacteristic?.uuid
        // A false value becomes an Error carrying the status in the endpoint call below.
        val success = status == BluetoothGatt.GATT_SUCCESS
        Log.d(TAG, "-> onDescriptorWrite $uuid $success")
        finishCurrentRequest()

        descriptor?.characteristic?.let { characteristic ->
            gatt?.let { g ->
                g.device?.let {
                    // As for characteristic writes, the error message is the GATT status code.
                    endpoints[characteristic.service.uuid]?.handleDescriptorWrite(g, characteristic, it, if (success) null else Error(status.toString()))
                }
            }
        }
    }

    /**
     * This closes a REQUEST_MTU operation; the negotiated mtu is only logged.
     */
    override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
        super.onMtuChanged(gatt, mtu, status)
        Log.d(TAG, "onMtuChanged $mtu $status")
        finishCurrentRequest()
    }

    /**
     * Each endpoint's requests are routed into enqueue, so endpoint-issued operations share the
     * single queue and gate with discovery.
     */
    fun registerEndpoints(newEndpoints: List<BleGattCallback>) {
        for (endpoint in newEndpoints) {

            endpoint.setRequestCallback {
                enqueue(it)
            }

            Log.d(TAG, "register endpoint ${endpoint.getIdentifier()}")
            // A new endpoint under an identifier already in use replaces the old one, which is
            // first removed from the map.
            if (endpoints.containsKey(endpoint.getIdentifier())) {
                // drop the endpoint previously registered under the same identifier
                endpoints[endpoint.getIdentifier()]?.let {
                    unregisterEndpoints(listOf(it))
                }
            }
            endpoints[endpoint.getIdentifier()] = endpoint
        }

        // If already connected, one discovery is queued for the whole batch. For example,
        // registering 2 endpoints gives one DISCOVER_SERVICES, and every registered endpoint sees
        // handleServices again.
        if (gatt != null) {
            enqueue(GattOperation(GattOperationType.DISCOVER_SERVICES))
        }
    }

    /**
     * Removal is by identifier only; identifiers that are not present are ignored. Nothing pending
     * in the queue is removed.
     */
    fun unregisterEndpoints(endpointsBeingRemoved: List<BleGattCallback>) {
        val arrayOfIds = endpointsBeingRemoved.map { it.getIdentifier() }
        for (id in arrayOfIds) {
            endpoints.remove(id)
        }
    }

    private fun writeCharacteristic(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
        writeType: Int?
    ) {
        // On API 33 and later the value is passed directly, and a null writeType falls back to the
        // characteristic's own writeType. Below that, the value is stored on the characteristic
        // and the writeType argument is not used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Log.d(TAG, "GAT write characteristic ${characteristic.uuid} ${String(value)}")
            gatt?.writeCharacteristic(characteristic, value, writeType ?: characteristic.writeType)
        } else {
            characteristic.value = value
            Log.d(TAG, "GAT write characteristic ${characteristic.uuid} ${String(value)}")
            gatt?.writeCharacteristic(characteristic)
        }
    }

    /**
     * An operation starts at once only when the gate is free and it is the sole queued item. For
     * example, with an empty queue and a free gate, adding one item gives size 1, so it runs now.
     * Otherwise it waits for finishCurrentRequest.
     */
    @Synchronized
    private fun enqueue(request: GattOperation) {
        pendingRequests.add(request)
        if (!operationGate.isLocked && pendingRequests.size == 1) {
            performNextRequest()
        }
    }

    /**
     * runBlocking blocks the calling thread, which holds the proxy's monitor, until the operation
     * is issued. Each operation's completion must arrive through a GATT callback or the timeout.
     */
    private fun performNextRequest() {
        runBlocking {
            waitForGate()
            pendingRequests.poll()?.apply {
                when (operationType) {
                    GattOperationType.READ_CHARACTERISTIC -> {
                        Log.d(TAG, "READ_CHARACTERISTIC")
                        // READ_CHARACTERISTIC operations must carry a characteristic; the ones
                        // queued by discovery always do.
                        readCharacteristic(characteristic!!)
                    }

                    GattOperationType.WRITE_CHARACTERISTIC -> {
                        Log.d(TAG, "WRITE_CHARACTERISTIC")
                        // A write without a value frees the gate at once, which starts the
                        // following operation, and leaves runBlocking without issuing anything.
                        val value = value ?: run {
                            finishCurrentRequest()
                            return@runBlocking
                        }
                        // extra is passed through as the write type.
                        writeCharacteristic(gatt, characteristic!!, value, extra)
                    }

                    GattOperationType.WRITE_DESCRIPTOR -> {
                        Log.d(TAG, "WRITE_DESCRIPTOR")
                        // The descriptor write itself is issued later on an IO coroutine inside
                        // enableNotifications.
                        characteristic?.let { enableNotifications(it) }
                    }

                    GattOperationType.DISCOVER_SERVICES -> {
                        Log.d(TAG, "DISCOVER_SERVICES")
                        gatt?.discoverServices()
                    }

                    GattOperationType.REQUEST_MTU -> {
                        Log.d(TAG, "REQUEST_MTU")
                        // Completion arrives in onMtuChanged.
                        gatt?.requestMtu(517)
                    }

                }
            }
        }
    }

    /**
     * The timeout is armed before the gate is taken. Clearing the handler first keeps at most one
     * timeout pending. If no callback comes within 2000 ms, the main thread finishes the operation
     * and moves the queue on.
     */
    private suspend fun waitForGate() {
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({
            Log.d(TAG, "Timeout Fired")
            finishCurrentRequest()
        }, 2000)
        operationGate.lock()
    }

    /**
     * Every GATT callback that ends a queued operation lands here: it cancels the timeout,
     * releases the gate and starts the next request. The isLocked check is needed because
     * Mutex.unlock throws when not locked, and this can run twice for one operation, e.g. after
     * the timeout already fired. It and enqueue hold the proxy's lock, so GATT callbacks, the
     * timeout and endpoint threads see the queue and the gate change as one step, and the gate is
     * always free when performNextRequest takes it.
     */
    @Synchronized
    private fun finishCurrentRequest() {
        handler.removeCallbacksAndMessages(null)
        if (operationGate.isLocked) {
            operationGate.unlock()
        }
        if (!pendingRequests.isEmpty()) {
            performNextRequest()
        }
    }

    /**
     * Used for notifications only; routing is by service UUID, as in the other callbacks.
     */
    private fun notifyEndpoint(
        characteristic: BluetoothGattCharacteristic,
        gatt: BluetoothGatt,
        value: ByteArray
    ) {
        endpoints[characteristic.service.uuid]?.let { endpoint ->
            endpoint.handleValue(
                characteristic,
                gatt.device,
                value,
                context,
                null
            )
        }
    }

    /**
     * This uses the gatt field, not a callback's parameter.
     */
    private fun readCharacteristic(characteristic: BluetoothGattCharacteristic) {
        gatt?.readCharacteristic(characteristic)
    }

    /**
     * Returns null for unknown identifiers, and for all identifiers after a disconnect, because
     * the map is emptied then.
     */
    fun getEndpoint(identifier: UUID): BleGattCallback? {
        return endpoints[identifier]
    }

    /**
     * Splits the bitmask into single flags in a fixed order: broadcast, read, write without
     * response, write, notify, indicate. Other bits are dropped. For example, 0x12 (READ 0x02 |
     * NOTIFY 0x10) gives [PROPERTY_READ, PROPERTY_NOTIFY].
     */
    private fun getCharacteristicProperties(property: Int): List<Int> {
        val propertiesArray = mutableListOf<Int>()

        if (property and BluetoothGattCharacteristic.PROPERTY_BROADCAST > 0) {
            propertiesArray.add(BluetoothGattCharacteristic.PROPERTY_BROADCAST)
        }

        if (property and BluetoothGattCharacteristic.PROPERTY_READ > 0) {
            propertiesArray.add(BluetoothGattCharacteristic.PROPERTY_READ)
        }

        if (property and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE > 0) {
            propertiesArray.add(BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)
        }

        if (property and BluetoothGattCharacteristic.PROPERTY_WRITE > 0) {
            propertiesArray.add(BluetoothGattCharacteristic.PROPERTY_WRITE)
        }

        if (property and BluetoothGattCharacteristic.PROPERTY_NOTIFY > 0) {
            propertiesArray.add(BluetoothGattCharacteristic.PROPERTY_NOTIFY)
        }

        if (property and BluetoothGattCharacteristic.PROPERTY_INDICATE > 0) {
            propertiesArray.add(BluetoothGattCharacteristic.PROPERTY_INDICATE)
        }
        return propertiesArray
    }


    /**
     * Notifications are switched on locally first, then the client configuration descriptor is
     * written. That write's completion comes back through onDescriptorWrite, which finishes the
     * operation.
     */
    private fun enableNotifications(characteristic: BluetoothGattCharacteristic) {
        gatt?.setCharacteristicNotification(characteristic, true)
        // Without the client configuration descriptor there is nothing to write: release the gate.
        val cccDescriptor = characteristic.getDescriptor(GattUuids.clientConfigUuid) ?: return finishCurrentRequest()

        // The descriptor write runs off the calling thread, so performNextRequest returns and the
        // monitor is released before the write is issued. The gate stays locked until
        // onDescriptorWrite or the timeout.
        CoroutineScope(Dispatchers.IO).launch {
            val properties = getCharacteristicProperties(cccDescriptor.characteristic.properties)

            // NOTIFY wins when both bits are set, so only the notification value is written.
            val payload  = when {
                properties.contains(BluetoothGattCharacteristic.PROPERTY_NOTIFY) -> {
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                }

                properties.contains(BluetoothGattCharacteristic.PROPERTY_INDICATE) -> {
                    BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                }
                else -> null
            }
            if (payload != null) {
                // writeDescriptor returns an Int on API 33 and later and a Boolean before that.
                // Only null, meaning gatt was null, is acted on.
                val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    gatt?.writeDescriptor(cccDescriptor, payload)
                } else {
                    cccDescriptor.value = payload
                    gatt?.writeDescriptor(cccDescriptor)
                }
                // no connection to write on: release the gate right away
                if (result == null) finishCurrentRequest()
            } else {
                finishCurrentRequest()
            }
        }
    }

    companion object {
        private const val TAG = "BtlePeripheralProxy"
    }
}

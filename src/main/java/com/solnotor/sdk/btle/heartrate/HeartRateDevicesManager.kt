/*
 * Manages heart-rate straps as a singleton. startScan runs a low-latency scan filtered to the
 * heart-rate service for 10 s and reports each address once. connect builds a BtlePeripheralProxy
 * with a HeartRateEndpoint for each device and opens GATT through it. The proxy's connection
 * callbacks keep the connected set and the state up to date, and a broadcast receiver turns
 * "hrDidUpdate" intents into heart-rate callbacks. initialize must run before connect, since it
 * stores the context and registers that receiver. state is only assigned in changeState, which
 * tells every listener.
 */
package com.solnotor.sdk.btle.heartrate

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import androidx.core.content.ContextCompat
import ble.endpoints.HeartRateEndpoint
import ble.endpoints.HeartRateMeasurement
import ble.endpoints.HeartRateService
import ble.peripheral.BtlePeripheralProxy
import com.solnotor.sdk.btlescanner.model.ScanError
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat
import no.nordicsemi.android.support.v18.scanner.ScanCallback
import no.nordicsemi.android.support.v18.scanner.ScanFilter
import no.nordicsemi.android.support.v18.scanner.ScanResult
import no.nordicsemi.android.support.v18.scanner.ScanSettings
import java.util.UUID
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Heart-rate straps: a 10 s scan for the heart-rate service, connections through the in-tree GATT
 * proxy with its heart-rate endpoint, and the heart rate that endpoint broadcasts.
 */
@SuppressLint("MissingPermission")
object HeartRateDevicesManager {

    enum class State { Disconnected, Scanning, Connecting, Connected }

    /** Every callback is optional. */
    interface Listener {
        fun onHeartRateDeviceValueChange(device: BluetoothDevice, heartRate: Int) {}
        fun onCharacteristicValueChange(device: BluetoothDevice, value: String, characteristicUuid: UUID) {}
        fun onDeviceFound(device: BluetoothDevice) {}
        fun onScanError(scanError: ScanError) {}
        fun onScanFinished() {}
        fun onDeviceDisconnected(device: BluetoothDevice) {}
        fun onServicesDiscovered(device: BluetoothDevice, characteristics: List<BluetoothGattCharacteristic>) {}
        fun onStateChanged(state: State) {}
        fun onDeviceConnected(device: BluetoothDevice) {}
    }

    /**
     * The proxy's gatt is closed when its device disconnects, and disconnect(address) asks it to
     * disconnect.
     */
    class ConnectedDevice(val device: BluetoothDevice, internal val proxy: BtlePeripheralProxy)

    private var context: Context? = null
    private val listeners = CopyOnWriteArraySet<Listener>()
    private val handler = Handler(Looper.getMainLooper())
    /** Keyed by address: the devices being connected or connected. */
    private val devices = mutableMapOf<String, ConnectedDevice>()
    /**
     * Addresses the proxy reported as connected and not yet disconnected. getConnectedDevices and
     * hasConnectedDevice read this set.
     */
    private val connected = mutableSetOf<String>()
    /**
     * Addresses already reported in the current scan. It is cleared at each startScan so that a
     * strap is found again in a new scan.
     */
    private val found = mutableSetOf<String>()
    /**
     * Fetched from the library on each use rather than held in a field.
     */
    private val scanner get() = BluetoothLeScannerCompat.getScanner()
    /**
     * Posted 10 s after a scan starts. It ends the scan and notifies onScanFinished.
     */
    private val scanTimeout = Runnable { stopScan(true) }
    private var state = State.Disconnected

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Set.add returns false for an address already seen, so repeated advertisements of one
            // strap give only one onDeviceFound.
            if (found.add(result.device.address)) listeners.forEach { it.onDeviceFound(result.device) }
        }

        override fun onScanFailed(errorCode: Int) {
            // The SDK's errorCode is not passed on; listeners only get ERROR_SCANNING.
            listeners.forEach { it.onScanError(ScanError.ERROR_SCANNING) }
        }
    }

    private val connectionListener = object : BtlePeripheralProxy.ConnectionListener {
        override fun onDeviceConnected(device: BluetoothDevice) {
            connected += device.address
            changeState(State.Connected)
            listeners.forEach { it.onDeviceConnected(device) }
        }

        override fun onDeviceDisconnected(device: BluetoothDevice) {
            connected -= device.address
            // The entry is removed and its GATT closed here, so connect can be called again for
            // the same address.
            devices.remove(device.address)?.proxy?.gatt?.close()
            // State falls to Disconnected only when no other strap is left, whether connecting or
            // connected.
            if (devices.isEmpty()) changeState(State.Disconnected)
            listeners.forEach { it.onDeviceDisconnected(device) }
        }
    }

    private val heartRateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Intents whose address is not in devices, or that lack either extra, are ignored.
            val device = devices[intent?.getStringExtra("BluetoothDevice")]?.device ?: return
            val measurement = intent?.getStringExtra("hrMeasurement") ?: return
            val heartRate = HeartRateMeasurement.fromJson(measurement).heartRate
            listeners.forEach { it.onHeartRateDeviceValueChange(device, heartRate) }
        }
    }

    fun initialize(context: Context): HeartRateDevicesManager {
        val application = context.applicationContext
        // Identity check: repeated calls with the same application register the receiver only
        // once.
        if (this.context !== application) {
            this.context = application
            // Not exported, so broadcasts from other apps do not reach this receiver.
            ContextCompat.registerReceiver(application, heartRateReceiver, IntentFilter("hrDidUpdate"), ContextCompat.RECEIVER_NOT_EXPORTED)
        }
        return this
    }

    fun addListener(listener: Listener): HeartRateDevicesManager {
        listeners += listener
        return this
    }

    fun removeListener(listener: Listener): HeartRateDevicesManager {
        listeners -= listener
        return this
    }

    fun startScan(): HeartRateDevicesManager {
        // A missing or disabled adapter reports BLUETOOH_NOT_AVAIBLE and leaves the state as it
        // was.
        if (BluetoothAdapter.getDefaultAdapter()?.isEnabled != true) {
            listeners.forEach { it.onScanError(ScanError.BLUETOOH_NOT_AVAIBLE) }
            return this
        }
        found.clear()
        val filters = listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(HeartRateService.SERVICE_UUID)).build())
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        try {
            // A scan already running on this callback is stopped before the new one starts.
            scanner.stopScan(scanCallback)
            scanner.startScan(filters, settings, scanCallback)
        } catch (e: SecurityException) {
            listeners.forEach { it.onScanError(ScanError.ERROR_SCANNING) }
            return this
        }
        changeState(State.Scanning)
        // Removing before posting replaces any earlier timeout, so the 10 s count from the latest
        // startScan.
        handler.removeCallbacks(scanTimeout)
        handler.postDelayed(scanTimeout, 10_000)
        return this
    }

    /** Stops the scan; with notify the listeners hear that it finished. */
    fun stopScan(notify: Boolean): HeartRateDevicesManager {
        // Removed first, so that a manual stop does not leave the timeout to fire later.
        handler.removeCallbacks(scanTimeout)
        // The scanner is stopped only while state is Scanning. In any other state only the notify
        // part runs.
        if (state == State.Scanning) {
            scanner.stopScan(scanCallback)
            // Example: with one strap connected the scan ends in Connected; with none it ends in
            // Disconnected.
            changeState(if (connected.isEmpty()) State.Disconnected else State.Connected)
        }
        if (notify) listeners.forEach { it.onScanFinished() }
        return this
    }

    /** Connects a strap; one being connected or connected already is reported as duplicated. */
    fun connect(device: BluetoothDevice) {
        val context = context ?: return
        // Key presence covers both straps still connecting and straps already connected.
        if (devices.containsKey(device.address)) {
            listeners.forEach { it.onScanError(ScanError.DUPLICATED_DEVICE) }
            return
        }
        val proxy = BtlePeripheralProxy(context, connectionListener)
        proxy.registerEndpoints(listOf(HeartRateEndpoint()))
        // Stored before connectGatt, so a heart-rate broadcast or a disconnect for this address
        // finds its entry.
        devices[device.address] = ConnectedDevice(device, proxy)
        changeState(State.Connecting)
        // With autoConnect false this is a direct connection attempt. The proxy receives the GATT
        // callbacks.
        device.connectGatt(context, false, proxy)
    }

    fun disconnect(address: String) {
        // This only asks GATT to disconnect. Cleanup happens in onDeviceDisconnected when the
        // proxy reports the disconnect.
        devices[address]?.proxy?.gatt?.disconnect()
    }

    /**
     * Devices still connecting are left out.
     */
    fun getConnectedDevices() = devices.values.filter { it.device.address in connected }

    fun hasConnectedDevice() = connected.isNotEmpty()

    private fun changeState(newState: State) {
        state = newState
        listeners.forEach { it.onStateChanged(newState) }
    }
}

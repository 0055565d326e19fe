/*
 * Provides a screen that scans for Bluetooth heart rate devices through HeartRateDevicesManager,
 * lists them and connects to one on tap. onCreate requests missing permissions and Bluetooth
 * enabling, and registers a receiver that initializes the manager once Bluetooth turns on.
 * Scanning runs from onResume, and after a permission result, until onPause. The Scanning state
 * shows the scanning layout and starts a ten-second timer, which switches to the empty layout
 * unless onDeviceFound cancels it first. currentConnectedDevice is shared by the activity, the
 * adapter and every view holder: a tap disconnects that device before connecting the new one, and
 * onDeviceConnected moves the new device out of the list into the connected panel.
 */
package com.solnotor.mywellness.outdoor.features

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import com.solnotor.mywellness.outdoor.core.data.local.model.ConnectedDeviceStore
import com.solnotor.sdk.btle.heartrate.HeartRateDevicesManager
import com.solnotor.sdk.btle.heartrate.HeartRateDevicesManager.State
import com.solnotor.sdk.btlescanner.model.ScanError
import com.solnotor.tgapp.R
import com.solnotor.tgapp.databinding.HrMonitorBinding
import utils.hasPermissions
import utils.isNotNullOrEmpty
import utils.missingPermissions
import utils.requiredPermissions
import utils.setVisible
import utils.showToast
import java.util.UUID

class HrMonitorActivity : AppCompatActivity(), HeartRateDevicesManager.Listener {

    /**
     * This holds the single device shown as connected, and null hides the connected panel.
     * onDeviceConnected, onDeviceDisconnected and onCreate write it, and view holders read it to
     * know which device to disconnect first.
     */
    private val currentConnectedDevice = MutableLiveData<BluetoothDevice?>()
    /**
     * The binding is null until onCreate inflates it, so the ?. calls make any callback that
     * arrives earlier do nothing.
     */
    private var binding: HrMonitorBinding? = null

    /**
     * The timer runs 10000 ms in total with 1000 ms ticks, and it is restarted each time the
     * manager reports Scanning.
     */
    private val scanTimer: CountDownTimer = object : CountDownTimer(10000, 1000) {

        override fun onTick(millisUntilFinished: Long) {
            Log.d("scanningTimer", "tick")
        }

        // This runs only if ten seconds pass after the last start without onDeviceFound cancelling
        // the timer, so the list is hidden in favour of the empty layout.
        override fun onFinish() {
            binding?.scanningLayout?.setVisible(false)
            binding?.devicesLayout?.setVisible(false)
            binding?.emptyLayout?.setVisible(true)
        }
    }

    private val deviceAdapter: DeviceAdapter by lazy { DeviceAdapter(currentConnectedDevice) }

    private val bluetoothStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The default of -1 can never equal STATE_ON, so a broadcast without the extra, or any
            // other state, is ignored.
            if (intent?.getIntExtra(
                    BluetoothAdapter.EXTRA_STATE,
                    -1
                ) == BluetoothAdapter.STATE_ON
            ) {
                HeartRateDevicesManager.initialize(this@HrMonitorActivity)
            }
        }
    }

    companion object {
        /**
         * The same code is used for the permission request and the Bluetooth enable intent;
         * onRequestPermissionsResult does not check it.
         */
        const val BLUETOOTH_REQUEST_CODE = 101
    }

    private fun onBackClicked(view: View) {
        onBackPressed()
    }

    /**
     * When the device is non-null, the let block ends in a Unit call, so the elvis branch that
     * hides the panel runs only for null.
     */
    private fun onConnectedDeviceChanged(connectedDevice: BluetoothDevice?) {
        connectedDevice?.let {
            binding?.connectedDevice?.root?.setVisible(true)
            binding?.connectedDevice?.deviceName?.text = it.name
            binding?.connectedDevice?.deviceStatus?.text = "Connected"
            binding?.connectedDevice?.deviceStatus?.isAllCaps = false
            binding?.connectedDevice?.deviceStatus?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            binding?.connectedDevice?.deviceStatus?.setTextColor(
                ContextCompat.getColor(
                    this@HrMonitorActivity,
                    R.color.white
                )
            )
        } ?: binding?.connectedDevice?.root?.setVisible(false)
    }

    private fun startScan() {
        // The listener is added before startScan, so the Scanning state and the found-device
        // callbacks reach this activity.
        HeartRateDevicesManager.initialize(this).addListener(this).startScan()
    }

    private fun stopScan() {
        HeartRateDevicesManager.removeListener(this).stopScan(false)
    }

    //callback (heartRate device scan)
    override fun onHeartRateDeviceValueChange(device: BluetoothDevice, heartRate: Int) {
        Log.d("ss", "onHeartRateDeviceValueChange")
    }

    override fun onCharacteristicValueChange(device: BluetoothDevice, value: String, characteristicUuid: UUID) {
        Log.d("hrmonitor", "Not yet implemented")
    }

    /**
     * Cancelling the timer keeps its onFinish from replacing the list that is now shown with the
     * empty layout.
     */
    override fun onDeviceFound(device: BluetoothDevice) {
        scanTimer.cancel()
        binding?.scanningLayout?.setVisible(false)
        binding?.devicesLayout?.setVisible(true)
        binding?.emptyLayout?.setVisible(false)
        deviceAdapter.addDevice(device)
    }

    override fun onScanError(scanError: ScanError) {
        when (scanError) {
            ScanError.ERROR_SCANNING -> showToast(getString(R.string.gps_hr_error_scanning))
            ScanError.BLUETOOH_NOT_AVAIBLE -> showToast(getString(R.string.gps_hr_error_bluetooth))
            ScanError.DUPLICATED_DEVICE -> showToast(getString(R.string.gps_hr_error_duplicated))
        }
    }

    override fun onScanFinished() {
        Log.d("hrmonitor", "Not yet implemented")
    }

    override fun onDeviceDisconnected(device: BluetoothDevice) {
        currentConnectedDevice.value = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = HrMonitorBinding.inflate(layoutInflater)
        setContentView(binding?.root)

        binding?.backButton?.setOnClickListener { v -> onBackClicked(v) }

        // The request is asynchronous, and scanning after a grant continues in
        // onRequestPermissionsResult.
        if (missingPermissions(this, requiredPermissions()).isNotEmpty()) {
            ActivityCompat.requestPermissions(
                this,
                requiredPermissions(),
                BLUETOOTH_REQUEST_CODE
            )
        }

        val bluetoothFilter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        registerReceiver(bluetoothStateReceiver, bluetoothFilter)

        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        // A null adapter means the device has no Bluetooth, and then no enable request is made.
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled || bluetoothAdapter.state != BluetoothAdapter.STATE_ON) {
                val requestBluetoothIntent =
                    Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                // If the user turns Bluetooth on, bluetoothStateReceiver sees STATE_ON and
                // initializes the manager.
                startActivityForResult(requestBluetoothIntent, BLUETOOTH_REQUEST_CODE)
            }
        }

        currentConnectedDevice.observe(this) { connectedDevice ->
            onConnectedDeviceChanged(connectedDevice)
        }

        binding?.devicesList?.adapter = deviceAdapter
        // On a fresh creation the adapter is empty, so the empty layout shows until a scan finds
        // something.
        binding?.devicesLayout?.setVisible(deviceAdapter.itemCount > 0)
        binding?.emptyLayout?.setVisible(deviceAdapter.itemCount == 0)

        // If the manager already holds connected devices, the first one is shown in the connected
        // panel and the list layout is made visible.
        if(HeartRateDevicesManager.getConnectedDevices().isNotNullOrEmpty()) {
            binding?.scanningLayout?.setVisible(false)
            binding?.devicesLayout?.setVisible(true)
            binding?.emptyLayout?.setVisible(false)
            currentConnectedDevice.value = HeartRateDevicesManager.getConnectedDevices().first().device
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // This undoes the registerReceiver call in onCreate; the two must stay paired across the
        // same lifecycle.
        this.unregisterReceiver(bluetoothStateReceiver)
    }

    override fun onPause() {
        super.onPause()
        // Paired with onResume, this removes the listener and stops scanning whenever the screen
        // leaves the foreground.
        stopScan()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only coarse location is checked here, whatever requestCode or permissions arrive;
        // startScan also runs in onResume, so both paths can start a scan.
        if (hasPermissions(this, ACCESS_COARSE_LOCATION)) {
            startScan()
        }
    }

    override fun onResume() {
        super.onResume()
        startScan()
    }

    override fun onServicesDiscovered(device: BluetoothDevice, characteristics: List<BluetoothGattCharacteristic>) {
        Log.d("hrmonitor", "Not yet implemented")
    }

    override fun onStateChanged(state: State) {
        // Only Scanning changes the layouts; every other state leaves them as they are.
        when (state) {
            State.Scanning -> {
                binding?.scanningLayout?.setVisible(true)
                binding?.devicesLayout?.setVisible(false)
                binding?.emptyLayout?.setVisible(false)

                scanTimer.start()
            }

            else -> {}
        }
    }

    override fun onDeviceConnected(device: BluetoothDevice) {
        // The device is removed from the list before being shown as connected, so it never appears
        // in both places; if getInstance returns null, its address is not saved.
        deviceAdapter.removeDevice(device)
        currentConnectedDevice.value = device
        ConnectedDeviceStore.getInstance()?.saveDevice(this@HrMonitorActivity, device.address)
    }


    class DeviceAdapter(
        private val currentConnectedDevice: MutableLiveData<BluetoothDevice?>,
    ) : RecyclerView.Adapter<DeviceViewHolder>() {
        /**
         * Devices are kept in discovery order, and contains relies on BluetoothDevice equality,
         * which compares addresses.
         */
        private val devices = ArrayList<BluetoothDevice>()

        override fun getItemCount(): Int {
            return devices.size
        }

        /**
         * A device that is already listed is ignored, and each change refreshes the whole list.
         */
        fun addDevice(device: BluetoothDevice) {
            if(!devices.contains(device)) {
                devices.add(device)
                notifyDataSetChanged()
            }
        }

        override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
            holder.bind(devices[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
            return DeviceViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.hr_item, parent, false),
                this.currentConnectedDevice
            )
        }

        fun removeDevice(device: BluetoothDevice) {
            if(devices.contains(device)) {
                devices.remove(device)
                notifyDataSetChanged()
            }

        }

    }

    class DeviceViewHolder(
        itemView: View,
        private val connectedDevice: MutableLiveData<BluetoothDevice?>,
    ) : RecyclerView.ViewHolder(itemView) {

        /**
         * Views are looked up on every bind, and a missing view is skipped through the ?. calls.
         */
        fun bind(device: BluetoothDevice) {
            val statusView = itemView.findViewById<TextView>(R.id.status)
            val progressBar = itemView.findViewById<ProgressBar>(R.id.progress_hr_connection)

            // Views are recycled, so the listener, texts and status views are reset on every bind.
            itemView.setOnClickListener { onConnectClicked(device, statusView, progressBar) }

            val deviceName = itemView.findViewById<TextView>(R.id.hr_name)
            deviceName?.text = device.name
            statusView?.text = "connect"
            statusView?.setVisible(true)
            progressBar?.setVisible(false)
        }

        /**
         * The current device is disconnected by address before the new one is connected. The row
         * then shows progress until onDeviceConnected removes it from the list.
         */
        private fun onConnectClicked(
            device: BluetoothDevice,
            statusView: TextView?,
            progressBar: ProgressBar?
        ) {
            this.connectedDevice.value?.let {
                HeartRateDevicesManager.disconnect(it.address)
            }
            HeartRateDevicesManager.connect(device)
            statusView?.setVisible(false)
            progressBar?.setVisible(true)
        }

    }
}

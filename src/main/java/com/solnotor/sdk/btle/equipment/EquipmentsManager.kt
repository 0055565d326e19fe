package com.solnotor.sdk.btle.equipment

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.solnotor.sdk.btlescanner.model.ScanError
import com.solnotor.sdk.fitnessmachineservice.characteristics.CrossTrainerDataCharacteristic
import com.solnotor.sdk.fitnessmachineservice.characteristics.DeviceInfoCharacteristic
import com.solnotor.sdk.fitnessmachineservice.characteristics.ExerciseCharacteristic
import com.solnotor.sdk.fitnessmachineservice.characteristics.ProgramCharacteristic
import com.solnotor.sdk.fitnessmachineservice.characteristics.ResistanceCharacteristic
import com.solnotor.sdk.fitnessmachineservice.characteristics.SettingsCharacteristic
import com.solnotor.sdk.fitnessmachineservice.characteristics.StatusCharacteristic
import com.solnotor.sdk.fitnessmachineservice.model.FitnessBtDevice
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.properties.Delegates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import lib.fitness.ble.common.BluetoothChecker
import lib.fitness.ble.common.CharacteristicData
import lib.fitness.ble.common.LocationChecker
import lib.fitness.ble.common.PermissionsChecker
import lib.fitness.ble.machine.CharacteristicType
import lib.fitness.ble.machine.FitnessMachineManager
import lib.fitness.ble.scanner.BleScanService
import lib.fitness.ble.scanner.ScanConfiguration
import lib.fitness.ble.scanner.api.Beacon
import lib.fitness.ble.scanner.api.ScanService
import lib.fitness.ble.scanner.api.ScanServiceCallback

/**
 * Scans for fitness equipment, connects to it and forwards its data to listeners.
 */
object EquipmentsManager {


	/**
	 * Listener
	 * @see EquipmentsManager.addListener
	 * @see EquipmentsManager.removeListener
	 */
	interface Listener {

		/**
		 * Called when state changed
		 */
		fun onStateChanged(newState: State) {}

		/**
		 * Called when a data is notified from equipment
		 */
		fun onDataNotified(
			equipment: FitnessBtDevice,
			equipmentData: CharacteristicData
		) {}

		/**
		 * Called when a status is notified from equipment
		 */
		fun onStatusNotified(
			equipment: FitnessBtDevice,
			status: StatusCharacteristic
		) {}

		/**
		 * Called when scanning cannot start because permissions, location or Bluetooth are missing
		 */
		fun onScanStateChanged(hasNoPermissions: Boolean, hasLocationDisabled: Boolean, hasBluetoothDisabled: Boolean){}

		/**
		 * Called when timeout reached
		 */
		fun onScanTimeout(){}

		/**
		 * Called when a fitness device is found
		 */
		fun onDeviceFound(equipment: FitnessBtDevice){}

		/**
		 * Called when device is connected
		 */
		fun onDeviceConnected(equipment: FitnessBtDevice){}

		/**
		 * Called when device is disconnected
		 */
		fun onDeviceDisconnected(equipment: FitnessBtDevice){}

	}

	/**
	 * State
	 * @see Listener.onStateChanged
	 */
	enum class State {
		Disconnected,
		Scanning,
		Connecting,
		Connected
	}

	/**
	 * Tag for logging
	 */
	private const val TAG: String = "EquipmentsManager"

	/**
	 * Weak reference to the application context
	 * @see EquipmentsManager.init
	 */
	private var contextRef: WeakReference<Context>? = null

	/**
	 * Object for scanner managing
	 * @see EquipmentsManager.startScanning
	 * @see EquipmentsManager.stopScanning
	 */
	private lateinit var scanBleService: ScanService

	/**
	 * Object for handling Bluetooth devices
	 * @see EquipmentsManager.connectTo
	 * @see EquipmentsManager.disconnect
	 */
	private lateinit var fitnessMachineManager: FitnessMachineManager

	/**
	 * Last connected device
	 * @see EquipmentsManager.connectTo
	 * @see EquipmentsManager.disconnect
	 */
	private var connectedDevice: FitnessBtDevice? = null

	/**
	 * List of listeners
	 * @see EquipmentsManager.addListener
	 * @see EquipmentsManager.removeListener
	 */
	// Copied on write, so a listener may remove itself from inside a callback.
	private val listeners = CopyOnWriteArrayList<Listener>()

	/**
	 * Flag for logging enabling
	 * @see EquipmentsManager.init
	 */
	private var logEnabled = false

	/**
	 * Handler on main looper for scanner timeout
	 * @see EquipmentsManager.startScanning
	 */
	private val mainHandler = Handler(Looper.getMainLooper())

	/**
	 * Current state; every change is logged and sent to listeners
	 */
	private var state: State by Delegates.observable(State.Disconnected) { _, _, newValue ->
		log("newState $newValue")
		// Listener calls are queued on the main dispatcher instead of running inside the setter.
		// Each batch holds stateMutex, so batches never interleave.
		scope.launch {
			stateMutex.withLock {
				listeners.forEach { listener ->
					listener.onStateChanged(newValue)
				}
			}
		}
	}

	/**
	 * Data notifier for listeners
	 * @see Listener.onDataNotified
	 */
	private fun notifyData(data: CharacteristicData) {
		// The device is captured when the data arrives. If no device is recorded yet, or it was
		// cleared, the data is dropped.
		connectedDevice?.let { connectedDevice ->
			scope.launch {
				stateMutex.withLock {
					listeners.forEach { listener ->
						listener.onDataNotified(
							connectedDevice, data
						)
					}
				}
			}
		}
	}

	/**
	 * Status notifier for listeners
	 * @see StatusHandler
	 */
	private fun notifyStatus(data: StatusCharacteristic) {
		connectedDevice?.let { connectedDevice ->
			scope.launch {
				stateMutex.withLock {
					listeners.forEach { listener ->
						listener.onStatusNotified(
							connectedDevice, data
						)
					}
				}
			}
		}
	}

	/**
	 * Worker scope for callbacks and logging.
	 */
	private val scope = CoroutineScope(Dispatchers.Main)

	/**
	 * Lock serializing listener notifications.
	 */
	private val stateMutex: Mutex = Mutex()

	/**
	 * Scanner callback that logs and forwards found devices to listeners
	 */
	private val scanCallback: ScanServiceCallback = object : ScanServiceCallback {

		// The beacon is converted separately for each listener inside the loop.
		override fun onBeaconFound(beacon: Beacon) {
			log("onBeaconFound $beacon")
			scope.launch {
				stateMutex.withLock {
					listeners.forEach { listener ->
						listener.onDeviceFound(toFitnessBtDevice(beacon))
					}
				}
			}
		}

		// Scan errors are only logged and are not forwarded to listeners.
		override fun onError(scanError: ScanError) {
			log("onError ${scanError.name}")
		}

	}

	/**
	 * Stops scanning and notifies listeners when the scan timeout expires
	 * @see EquipmentsManager.stopScanning
	 */
	private val scanningTimeoutRunnable = Runnable {
		// stopScanning removes this runnable too, which has no effect since it is already running.
		log("scanningTimeoutRunnable")
		stopScanning()
		scope.launch {
			stateMutex.withLock {
				listeners.forEach { listener ->
					listener.onScanTimeout()
				}
			}
		}
	}

	/**
	 * Callback for handling events from device
	 * @see EquipmentsManager.connectTo
	 * @see EquipmentsManager.disconnect
	 */
	private val fitnessBtCallback = object : FitnessMachineManager.ConnectionCallback {

		// Configuration is only logged. State changes happen in onConnected.
		override fun onConfigured(equipment: FitnessBtDevice?) {
			log("onConfigured $equipment")
		}

		override fun onDeviceUpdated(equipment: FitnessBtDevice?) {}

		override fun onConnected(equipment: FitnessBtDevice?) {
			log("onConnected $equipment")
			if (equipment != null) {
				// State is assigned before onDeviceConnected is queued, so listeners get
				// onStateChanged(Connected) first.
				state = State.Connected
				scope.launch {
					stateMutex.withLock {
						listeners.forEach { listener ->
							listener.onDeviceConnected(equipment)
						}
					}
				}
				// Until this assignment, notifyData and notifyStatus skip all incoming data
				// because connectedDevice is still null.
				setConnectedDevice(equipment)
			}
		}

		override fun onDisconnected(equipment: FitnessBtDevice?) {
			log("onDisconnected $equipment")
			// As in onConnected, the state changes before onDeviceDisconnected is queued.
			state = State.Disconnected
			if (equipment != null) {
				scope.launch {
					stateMutex.withLock {
						listeners.forEach { listener ->
							listener.onDeviceDisconnected(equipment)
						}
					}
				}
			}
			// Cleared even when equipment is null, so forwarding of data stops after any
			// disconnect callback.
			setConnectedDevice(null)
		}

	}

	/**
	 * Forwards device info characteristic updates to listeners
	 */
	private object UnitCharacteristicHandler : FitnessMachineManager.CharacteristicCallback<DeviceInfoCharacteristic> {
		/**
		 * Forwarded as generic data through notifyData, tagged with the connected device.
		 */
		override fun onDataChanged(characteristic: DeviceInfoCharacteristic) {
			notifyData(characteristic)
		}
	}

	private object CrossTrainerDataHandler : FitnessMachineManager.CharacteristicCallback<CrossTrainerDataCharacteristic> {
		override fun onDataChanged(characteristic: CrossTrainerDataCharacteristic) {
			notifyData(characteristic)
		}
	}

	private object StatusCharacteristicHandler : FitnessMachineManager.CharacteristicCallback<ExerciseCharacteristic> {
		override fun onDataChanged(characteristic: ExerciseCharacteristic) {
			notifyData(characteristic)
		}
	}

	private object ProgramCharacteristicHandler : FitnessMachineManager.CharacteristicCallback<ProgramCharacteristic> {
		override fun onDataChanged(characteristic: ProgramCharacteristic) {
			notifyData(characteristic)
		}
	}

	private object ResistanceCharacteristicHandler : FitnessMachineManager.CharacteristicCallback<ResistanceCharacteristic> {
		override fun onDataChanged(characteristic: ResistanceCharacteristic) {
			notifyData(characteristic)
		}
	}

	private object SettingsCharacteristicHandler : FitnessMachineManager.CharacteristicCallback<SettingsCharacteristic> {
		override fun onDataChanged(characteristic: SettingsCharacteristic) {
			notifyData(characteristic)
		}
	}

	private object ExerciseCharacteristicHandler : FitnessMachineManager.CharacteristicCallback<CrossTrainerDataCharacteristic> {
		override fun onDataChanged(characteristic: CrossTrainerDataCharacteristic) {
			notifyData(characteristic)
		}
	}

	/**
	 * Forwards equipment status updates to listeners
	 */
	private object StatusHandler : FitnessMachineManager.CharacteristicCallback<StatusCharacteristic> {
		override fun onDataChanged(characteristic: StatusCharacteristic) {
			notifyStatus(characteristic)
		}
	}

	/**
	 * Registers the connection and characteristic callbacks
	 * @see EquipmentsManager.fitnessMachineManager
	 * @see EquipmentsManager.init
	 */
	private fun registerFitnessCallbacks() = with(fitnessMachineManager) {
		setConnectionCallback(fitnessBtCallback)
		addCharacteristicCallback(UnitCharacteristicHandler, CharacteristicType.DEVICE_INFO)
		addCharacteristicCallback(CrossTrainerDataHandler, CharacteristicType.CROSS_TRAINER_DATA)
		addCharacteristicCallback(StatusCharacteristicHandler, CharacteristicType.EXERCISE)
		addCharacteristicCallback(ProgramCharacteristicHandler, CharacteristicType.PROGRAM)
		addCharacteristicCallback(ResistanceCharacteristicHandler, CharacteristicType.RESISTANCE)
		addCharacteristicCallback(SettingsCharacteristicHandler, CharacteristicType.SETTINGS)
		addCharacteristicCallback(ExerciseCharacteristicHandler, CharacteristicType.CROSS_TRAINER_DATA)
		// Status updates go to onStatusNotified, not onDataNotified.
		addCharacteristicCallback(StatusHandler, CharacteristicType.STATUS)
	}

	/**
	 * Utility function for simple logging
	 * @see EquipmentsManager.logEnabled
	 */
	private fun log(text: String) {
		// The flag is read at call time, and the log call is posted to the main dispatcher
		// together with the notifications.
		if (logEnabled) {
			scope.launch {
				Log.d(TAG, text)
			}
		}
	}

	/**
	 * Setter for connectedDevice
	 * @see connectedDevice
	 */
	private inline fun setConnectedDevice(equipment: FitnessBtDevice?) {
		connectedDevice = equipment
	}

	/**
	 * Set context and initialize Bluetooth manager for scan and connection
	 * @see EquipmentsManager.fitnessMachineManager
	 * @see EquipmentsManager.registerFitnessCallbacks
	 */
	fun init(context: Context, logEnabled: Boolean): EquipmentsManager {
		// logEnabled still holds the previous value here, so this line follows the earlier
		// setting.
		log("init")
		// Only the application context is kept, and weakly, so the caller's context is not
		// retained.
		contextRef = WeakReference(context.applicationContext)
		// The manager is created and callbacks are registered only once. A repeated init only
		// replaces the context and the log flag.
		if (!::fitnessMachineManager.isInitialized) {
			fitnessMachineManager = FitnessMachineManager.getInstance(context.applicationContext)
			registerFitnessCallbacks()
		}
		this.logEnabled = logEnabled
		return this
	}

	/**
	 * Adds a listener for events
	 * @see EquipmentsManager.Listener
	 * @see EquipmentsManager.listeners
	 * @see EquipmentsManager.removeListener
	 */
	fun addListener(listener: Listener): EquipmentsManager {
		// A listener added twice is kept once, so it receives each event only once.
		if (!listeners.contains(listener)) {
			listeners.add(listener)
		}
		return this
	}

	/**
	 * Removes a listener for events
	 * @see EquipmentsManager.Listener
	 * @see EquipmentsManager.listeners
	 * @see EquipmentsManager.addListener
	 */
	fun removeListener(listener: Listener): EquipmentsManager {
		// Removing a listener that was never added does nothing.
		listeners.remove(listener)
		return this
	}

	/**
	 * Starts scanning for devices
	 * Launch timeout callback after timeout millis
	 * @see EquipmentsManager.Listener
	 * @see EquipmentsManager.scanningTimeoutRunnable
	 * @see EquipmentsManager.listeners
	 * @see EquipmentsManager.scanBleService
	 * @see EquipmentsManager.addListener
	 * @see EquipmentsManager.removeListener
	 */
	fun startScanning(
		timeout: Long = 0x0000_0000,
	): EquipmentsManager {
		// Scanning needs init because the context and manager are set there.
		if (!::fitnessMachineManager.isInitialized) {
			throw IllegalArgumentException("Call init first")
		}
		// Stopping first cancels any pending timeout, so every start gets its own timeout.
		stopScanning()
		log("startScanning")
		// Throws if the stored context is gone.
		val context = contextRef!!.get()!!
		val noPermissions = !PermissionsChecker.hasPermissions(
			context
		)
		val noBluetooth = !BluetoothChecker.isEnabled(context)
		val noLocation = !LocationChecker.isEnabled()
		// Returns without starting the scan. Listeners get all three flags in one call, in the
		// order permissions, location, Bluetooth.
		if (noPermissions || noLocation || noBluetooth) {
			scope.launch {
				stateMutex.withLock {
					listeners.forEach { listener ->
						listener.onScanStateChanged(
							noPermissions, noLocation, noBluetooth
						)
					}
				}
			}
			return this
		}
		// The scanner is created on the first start that passes the checks, then reused.
		// ScanLogger keeps the logEnabled value from that moment.
		if (!::scanBleService.isInitialized) {
			scanBleService = BleScanService(
				context,
				ScanConfiguration(),
				ScanLogger(
					logEnabled
				)
			).apply { setCallback(scanCallback) }
		}
		scanBleService.start()
		// Scanning while Connecting or Connected leaves the state unchanged.
		if (state == State.Disconnected) {
			state = State.Scanning
		}
		// A timeout of zero or less means the scan runs until stopScanning. For example, 10_000
		// runs the timeout runnable after 10 seconds on the main looper.
		if (timeout > 0x0000_0000) {
			mainHandler.postDelayed(scanningTimeoutRunnable, timeout)
		}
		return this
	}

	/**
	 * Stops scanning
	 * Removes scanningTimeoutRunnable from main looper handler
	 * @see EquipmentsManager.scanningTimeoutRunnable
	 * @see EquipmentsManager.listeners
	 * @see EquipmentsManager.scanBleService
	 */
	fun stopScanning(): EquipmentsManager {
		log("stopScanning")
		mainHandler.removeCallbacks(scanningTimeoutRunnable)
		if (::scanBleService.isInitialized) {
			scanBleService.stop()
		}
		// The scan is over; a connection in progress keeps its state.
		if (state == State.Scanning) {
			state = State.Disconnected
		}
		return this
	}

	/**
	 * Connects to a FitnessBtDevice
	 * @see EquipmentsManager.fitnessMachineManager
	 */
	fun connectTo(device: FitnessBtDevice): EquipmentsManager {
		if (!::fitnessMachineManager.isInitialized) {
			throw IllegalArgumentException("Call init first")
		}
		// Acts only if a device has already reported onConnected.
		disconnect()
		log("connectTo $device")
		fitnessMachineManager.connect(device)
		state = State.Connecting
		return this
	}

	/**
	 * Disconnect from connectedDevice if any
	 * @see EquipmentsManager.fitnessMachineManager
	 * @see EquipmentsManager.connectedDevice
	 */
	fun disconnect() {
		if (!::fitnessMachineManager.isInitialized) {
			throw IllegalArgumentException("Call init first")
		}
		// Nothing happens when no device has been recorded as connected.
		if (connectedDevice != null) {
			fitnessMachineManager.disconnect()
		}
	}

}

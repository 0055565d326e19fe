/*
 * Bridges Android Bluetooth Low Energy to a Flutter app: it scans for peripherals advertising
 * configured services, connects to them over GATT, and passes their data and commands between the
 * platform and Dart. Calls arrive both through the generated host API and through a JSON method
 * channel. Results go back through the generated Flutter API (scan and fitness machine status) and
 * through a JSON event channel (discovery, connection and per-service data events). A scan fills
 * the discovered map, connect moves one of those peripherals into the registry with a GATT handle,
 * and later commands, broadcast handlers and disconnects look peripherals up in that registry.
 * Service data reaches this class as app-local broadcasts keyed by device address, each decoded
 * from a JSON string extra and tagged with the peripheral id before it is sent to Dart. Receivers
 * are registered when the engine attaches, while scan, connect and permission calls need the
 * activity, which is only set once the activity attaches.
 */
package btle

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import ble.peripheral.BtlePeripheralProxy
import bodycomposition.model.BodyCompositionMiMeasurement
import com.solnotor.android.sdk.tgbtlekit.endpoints.dumbbells.DumbbellsCalibrationData
import com.solnotor.android.sdk.tgbtlekit.endpoints.dumbbells.DumbbellsEndpoint
import com.solnotor.android.sdk.tgbtlekit.endpoints.dumbbells.DumbbellsLedColor
import com.solnotor.android.sdk.tgbtlekit.endpoints.dumbbells.DumbbellsLedMode
import com.solnotor.android.sdk.tgbtlekit.endpoints.dumbbells.DumbbellsMovementType
import com.solnotor.android.sdk.tgbtlekit.endpoints.dumbbells.DumbbellsStatusData
import com.solnotor.android.sdk.tgbtlekit.endpoints.dumbbells.DumbbellsUuids
import com.solnotor.android.sdk.tgbtlekit.endpoints.dumbbells.RepetitionData
import com.solnotor.android.sdk.tgbtlekit.endpoints.fitnessMachine.FitnessMachineType
import com.solnotor.android.sdk.tgbtlekit.endpoints.fitnessMachine.parsers.CrossTrainerData
import com.solnotor.android.sdk.tgbtlekit.endpoints.fitnessMachine.parsers.FitnessMachineStatus
import com.solnotor.android.sdk.tgbtlekit.endpoints.uart.UartEndpoint
import com.solnotor.android.sdk.tgbtlekit.endpoints.uart.UartMessage
import com.solnotor.android.sdk.tgbtlekit.endpoints.uart.UartUuids
import com.solnotor.android.sdk.tgbtlekit.endpoints.unityLogin.UnityUserProfile
import com.solnotor.btle_dart.models.BodyCompositionConfiguration
import com.solnotor.btle_dart.models.BtleService
import com.solnotor.btle_dart.models.BtleServiceCommand
import com.solnotor.btle_dart.models.DumbbellsBlinkMode
import com.solnotor.btle_dart.models.FitnessMachineConfiguration
import com.solnotor.btle_dart.models.OtaUpdateRequest
import com.solnotor.btle_dart.models.ServiceConfiguration
import com.solnotor.btle_dart.models.ServiceRequest
import com.solnotor.btle_dart.models.SolnotorMenuUnlockerData
import ble.endpoints.AccessPriorityWriter
import ble.endpoints.BatteryLevelMeasurement
import ble.endpoints.BleUuids
import ble.endpoints.DeviceInformation
import ble.endpoints.HeartRateMeasurement
import ble.endpoints.OtaEndpoint
import ble.endpoints.OtaUuids
import app.btle.events.BodyCompositionMiEvent
import app.btle.events.DumbbellsCalibrationEvent
import app.btle.events.DumbbellsRepetitionEvent
import app.btle.events.DumbbellsStatusEvent
import app.btle.events.FitnessMachineSampleEvent
import app.btle.events.HeartRateEvent
import app.btle.events.OtaUpdateEvent
import app.btle.events.Peripheral
import app.btle.events.PeripheralList
import app.btle.events.PhysicalSensorData
import app.btle.events.PhysicalSensorSample
import app.btle.events.StatisticData
import app.btle.events.UartMessageData
import app.btle.events.toAdvertisementMap
import app.btle.events.toStatusMessage
import app.btle.events.getFullStatistics
import app.btle.events.batteryToMap
import app.btle.events.toControlResponse
import app.btle.events.crossTrainerToMap
import app.btle.events.deviceInfoToMap
import app.btle.events.toPeripheralMap
import app.btle.events.indoorBikeToMap
import app.btle.events.toControlCommand
import app.btle.events.rowerToMap
import app.btle.events.stepClimberToMap
import app.btle.events.treadmillToMap
import solnotor.fitness.endpoint.FitnessMachineEndpoint
import solnotor.fitness.endpoint.FitnessUuids
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.JSONMethodCodec
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import app.fitness.bluetooth.FitnessMachineIndoorBikeData
import app.fitness.bluetooth.RowerData
import app.fitness.bluetooth.StepClimberData
import app.fitness.bluetooth.TreadmillData
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat
import no.nordicsemi.android.support.v18.scanner.ScanCallback
import no.nordicsemi.android.support.v18.scanner.ScanFilter
import no.nordicsemi.android.support.v18.scanner.ScanResult
import no.nordicsemi.android.support.v18.scanner.ScanSettings
import org.json.JSONArray
import org.json.JSONObject
import app.equipment.UnityEquipment
import app.equipment.UnityEquipmentGatt
import app.ble.ServiceDiscoveryCallback
import app.ble.serviceLabel
import app.ble.withPeripheralId
import android.bluetooth.BluetoothGatt
import com.solnotor.btle_dart.AuthorizationStatus
import com.solnotor.btle_dart.BtleFlutterApi
import com.solnotor.btle_dart.BtleHostApi
import com.solnotor.btle_dart.FitnessMachineControlRequest
import com.solnotor.btle_dart.FitnessMachineControlResponse
import com.solnotor.btle_dart.FitnessMachineStatusMessage
import com.solnotor.btle_dart.FlutterError
import com.solnotor.btle_dart.ScanStatus
import com.solnotor.btle_dart.UnityLoginResponse
import java.io.ByteArrayOutputStream

/**
 * Implements the plugin lifecycle, both channel handlers, the permission result listener and the
 * generated host API in one object, so scan state, the peripheral maps and the pending callbacks
 * are fields shared by all of them. Lint's missing-permission check is suppressed for the whole
 * class; permissions are checked at runtime through requestAuthorization and
 * askBluetoothAuthorization instead.
 */
@SuppressLint("MissingPermission")
class BtlePlugin :
    FlutterPlugin,
    ActivityAware,
    MethodChannel.MethodCallHandler,
    EventChannel.StreamHandler,
    PluginRegistry.RequestPermissionsResultListener,
    BtleHostApi {

    /**
     * Names of the JSON method and event channels; the Dart side must open channels with the same
     * names, and both use the JSON codec, so arguments arrive as JSONArray or JSONObject values.
     */
    private val channelName = "com.solnotor.btle/channel"
    private val eventsChannelName = "com.solnotor.btle/events"
    /**
     * api is set in onAttachedToEngine and activity in onAttachedToActivity; as lateinit
     * properties, any use before those calls throws.
     */
    private lateinit var api: BtleFlutterApi
    private lateinit var activity: Activity
    /**
     * Set while Dart listens on the event channel; every send uses a safe call, so events produced
     * while it is null are dropped, not queued.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Taken from the system BluetoothManager on activity attach; while it is null every isEnabled
     * check in this class reads as off.
     */
    private var bluetoothAdapter: BluetoothAdapter? = null

    /**
     * Holds the callback of the permission request in flight until onRequestPermissionsResult
     * answers it and clears it.
     */
    private var pendingPermissionCallback: ((Result<Boolean>) -> Unit)? = null
    /**
     * The peripheral id a Unity login was requested for, paired with the callback that
     * handleUnityLogin answers when a login or failed-login broadcast for that same id arrives.
     */
    private var pendingUnityLogin: Pair<String, (Result<UnityLoginResponse?>) -> Unit>? = null

    /**
     * Connection and service-discovery callbacks post through this handler so event sends and
     * pending connect callbacks run on the main looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val scanner = BluetoothLeScannerCompat.getScanner()

    /**
     * Peripherals seen during the current scan that passed isAllowedService, keyed by id;
     * startScan clears it, and connect only accepts ids found here.
     */
    private val discoveredPeripherals: MutableMap<String, Peripheral> = mutableMapOf()
    /**
     * One configuration per requested service, replaced on each scan that gets a service list; it
     * drives the scan filters, isAllowedService, the UUIDs observed after connecting and the body
     * composition user data passed to the connection.
     */
    private var serviceMap: MutableMap<BtleService, ServiceConfiguration> = mutableMapOf()

    /**
     * Peripherals handed to the GATT stack by connect; entries are removed in
     * onDeviceDisconnected, and lookups by id from commands and broadcasts all go here.
     */
    private val peripheralRegistry = PeripheralList()
    /** The GATT handle of each connection, closed once it is disconnected. */
    private val gattHandles = mutableMapOf<String, BluetoothGatt>()
    /**
     * Connect callbacks waiting for onDeviceConnected (true), or for a failed or dropped connection
     * or Bluetooth or location turning off (false).
     */
    private val pendingConnects = mutableMapOf<String, (Result<Boolean>) -> Unit>()

    /**
     * Before Android 12 (API 31), Bluetooth scanning and connecting have no runtime permissions of
     * their own, so only fine location is requested; from Android 12 on, scan and connect
     * permissions are requested as well.
     */
    private val legacyPermissions = Build.VERSION.SDK_INT < Build.VERSION_CODES.S
    private val permissions = if (legacyPermissions) {
        arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
        )
    } else {
        arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
        )
    }

    /**
     * Turns connection changes reported by the GATT layer into Dart events and answers for pending
     * connects.
     */
    private val connectionCallback = object : BtlePeripheralProxy.ConnectionListener {
        override fun onDeviceConnected(device: BluetoothDevice) {
            val address = device.address ?: return
            // Connect events are only sent for registered peripherals; the event and the true
            // answer to the pending connect are posted together to the main looper, event first.
            val peripheral = peripheralRegistry.findById(address) ?: return
            mainHandler.post {
                eventSink?.success(listOf("peripheralDidConnect", peripheral.toPeripheralMap()))
                pendingConnects.remove(address)?.invoke(Result.success(true))
            }
        }

        // A connect still waiting is answered false before the registry lookup, so it is answered
        // even for unknown addresses.
        override fun onDeviceDisconnected(device: BluetoothDevice) {
            val address = device.address ?: return
            pendingConnects.remove(address)?.let { mainHandler.post { it(Result.success(false)) } }
            val peripheral = peripheralRegistry.removeById(address) ?: return
            // Closing the handle releases the GATT client; this happens only for addresses that
            // were in the registry.
            gattHandles.remove(address)?.close()
            mainHandler.post {
                eventSink?.success(listOf("peripheralDidDisconnect", peripheral.toPeripheralMap()))
            }
        }
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)
            val device = result.device
            val peripheral = Peripheral(device, result.scanRecord)
            // An allowed peripheral is announced once per scan; later results for the same id only
            // refresh the advertisement data of the stored object and do not replace it.
            if (isAllowedService(peripheral)) {
                if (discoveredPeripherals[peripheral.id] == null) {
                    discoveredPeripherals[peripheral.id] = peripheral
                    eventSink?.success(listOf("didDiscoverPeripheral", peripheral.toPeripheralMap()))
                } else {
                    discoveredPeripherals[peripheral.id]?.setAdvertisementData(result.scanRecord)
                }
            }
            // scanInfo is sent for every result with a negative signal strength, whether or not
            // the peripheral passed isAllowedService, and it carries the advertisement parsed from
            // this result.
            if (result.rssi < 0) {
                eventSink?.success(
                    listOf(
                        "scanInfo",
                        mapOf(
                            "id" to peripheral.id,
                            "name" to peripheral.name,
                            "rssi" to result.rssi,
                            "advertisementData" to peripheral.toAdvertisementMap(),
                        ),
                    ),
                )
            }
        }
    }

    /**
     * When the adapter turns off, Dart sees POWERED_OFF, every waiting connect is answered false
     * and then cleared, and all registered peripherals are asked to disconnect. Turning on reports
     * IDLE only while location is on; intermediate states, and a missing extra read as ERROR,
     * change nothing.
     */
    private val adapterStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                BluetoothAdapter.STATE_OFF -> {
                    api.updateScanStatus(ScanStatus.POWERED_OFF) { }
                    // stopScanner only stops the scanner while the adapter still reports enabled.
                    stopScanner()
                    pendingConnects.values.forEach { it(Result.success(false)) }
                    pendingConnects.clear()
                    disconnect(null)
                }
                BluetoothAdapter.STATE_ON -> {
                    if (isLocationEnabled()) {
                        api.updateScanStatus(ScanStatus.IDLE) { }
                    }
                }
            }
        }
    }

    /**
     * Any location mode change rechecks both switches: with location and Bluetooth both on the
     * status returns to IDLE, otherwise the same teardown runs as when the adapter turns off.
     */
    private val locationModeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val lm = activity.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            val locationOn = lm?.isLocationEnabled == true
            val bluetoothOn = bluetoothAdapter?.isEnabled == true
            if (locationOn && bluetoothOn) {
                api.updateScanStatus(ScanStatus.IDLE) { }
            } else {
                api.updateScanStatus(ScanStatus.POWERED_OFF) { }
                stopScanner()
                pendingConnects.values.forEach { it(Result.success(false)) }
                pendingConnects.clear()
                disconnect(null)
            }
        }
    }

    /**
     * Login and failed-login broadcasts share handleUnityLogin; the flag chooses between a profile
     * response and a null answer.
     */
    private val unityLoginReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            handleUnityLogin(intent, loginSuccess = true)
        }
    }

    private val unityLogoutReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            handleUnityLogin(intent, loginSuccess = false)
        }
    }

    /**
     * The data receivers follow one pattern: the address extra must name a registered peripheral
     * and the named string extra must be present, or the broadcast is dropped; the JSON is then
     * decoded, turned into a map and sent tagged with the peripheral id.
     */
    private val heartRateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val peripheral = findPeripheral(intent) ?: return
            val raw = intent?.getStringExtra("hrMeasurement") ?: return
            val measurement = HeartRateMeasurement.fromJson(raw).heartRate
            val data = HeartRateEvent(measurement)
            sendEventMap(data.toMap().withPeripheralId(peripheral))
        }
    }

    /**
     * Device information and battery level are sent under their own event names, not under the
     * shared serviceData name used by sendEventMap.
     */
    private val deviceInfoReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val peripheral = findPeripheral(intent) ?: return
            val raw = intent?.getStringExtra("deviceInformation") ?: return
            val data = DeviceInformation.fromJson(raw)
            val event = data.deviceInfoToMap().withPeripheralId(peripheral)
            eventSink?.success(listOf("deviceInfo", event))
        }
    }

    private val batteryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val peripheral = findPeripheral(intent) ?: return
            val raw = intent?.getStringExtra("battMeasurement") ?: return
            val data = BatteryLevelMeasurement.fromJson(raw)
            val event = data.batteryToMap().withPeripheralId(peripheral)
            eventSink?.success(listOf("batteryLevel", event))
        }
    }

    /**
     * The fitness machine sample receivers decode the JSON first and check the peripheral
     * afterwards in attachDeviceData, so a sample from an unknown address is parsed and then
     * dropped.
     */
    private val crossTrainerReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val raw = intent?.getStringExtra("fmCrossTrainerData") ?: return
            val payload = CrossTrainerData.fromJson(raw).crossTrainerToMap()
            attachDeviceData(payload, intent)?.let { sendEventMap(it) }
        }
    }

    private val treadmillReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val raw = intent?.getStringExtra("fmTreadmillData") ?: return
            val payload = TreadmillData.fromJson(raw).treadmillToMap()
            attachDeviceData(payload, intent)?.let { sendEventMap(it) }
        }
    }

    private val indoorBikeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val raw = intent?.getStringExtra("fmIndoorBikeData") ?: return
            val payload = FitnessMachineIndoorBikeData.fromJson(raw).indoorBikeToMap()
            attachDeviceData(payload, intent)?.let { sendEventMap(it) }
        }
    }

    private val rowerReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val raw = intent?.getStringExtra("fmRowerData") ?: return
            val payload = RowerData.parse(raw).rowerToMap()
            attachDeviceData(payload, intent)?.let { sendEventMap(it) }
        }
    }

    private val stepClimberReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val raw = intent?.getStringExtra("fmStepClimberData") ?: return
            val payload = StepClimberData.parse(raw).stepClimberToMap()
            attachDeviceData(payload, intent)?.let { sendEventMap(it) }
        }
    }

    private val physicalSensorReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val peripheral = findPeripheral(intent) ?: return
            val raw = intent?.getStringExtra("tgPhysicalSensorData") ?: return
            val sensorData = PhysicalSensorSample.fromJson(raw)
            sendEventMap(PhysicalSensorData(sensorData).toMap().withPeripheralId(peripheral))
        }
    }

    /**
     * Fitness machine status goes through the generated Flutter API rather than the event channel;
     * a status that fails to parse or has no status-message mapping is dropped.
     */
    private val fitnessStatusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val peripheral = findPeripheral(intent) ?: return
            val raw = intent?.getStringExtra("fmStatus") ?: return
            val status = FitnessMachineStatus.fromJson(raw) ?: return
            val payload = FitnessMachineStatusMessage.toStatusMessage(status) ?: return
            api.updateFitnessMachineStatus(peripheral.id, payload) { }
        }
    }

    private val uartReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val peripheral = findPeripheral(intent) ?: return
            val raw = intent?.getStringExtra("uartMessage") ?: return
            val message = UartMessage.fromJson(raw)
            sendEventMap(UartMessageData(message).toMap().withPeripheralId(peripheral))
        }
    }

    private val dumbbellStatusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val peripheral = findPeripheral(intent) ?: return
            val raw = intent?.getStringExtra("dumbbellStatusData") ?: return
            val status = DumbbellsStatusData.fromJson(raw)
            sendEventMap(DumbbellsStatusEvent(status).toMap().withPeripheralId(peripheral))
        }
    }

    private val dumbbellRepReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val peripheral = findPeripheral(intent) ?: return
            val raw = intent?.getStringExtra("dumbbellRepData") ?: return
            val repData = RepetitionData.fromJson(raw)
            sendEventMap(DumbbellsRepetitionEvent(repData).toMap().withPeripheralId(peripheral))
        }
    }

    private val dumbbellCalibReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val peripheral = findPeripheral(intent) ?: return
            val raw = intent?.getStringExtra("dumbbellCalibData") ?: return
            val calib = DumbbellsCalibrationData.fromJson(raw)
            sendEventMap(DumbbellsCalibrationEvent(calib).toMap().withPeripheralId(peripheral))
        }
    }

    /**
     * The three OTA receivers differ only in the event name given to handleOtaEvent, which decides
     * whether the update is over.
     */
    private val otaProgressReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            handleOtaEvent(intent, "otaFirmwareUpdateProgress")
        }
    }

    private val otaSuccessReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            handleOtaEvent(intent, "otaFirmwareUpdateSuccess")
        }
    }

    private val otaFailedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            handleOtaEvent(intent, "otaFirmwareUpdateFailed")
        }
    }

    private val miMeasurementReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val peripheral = findPeripheral(intent) ?: return
            val raw = intent?.getStringExtra("bcMiMeasurement") ?: return
            val measurement = BodyCompositionMiMeasurement.fromJson(raw)
            val data = BodyCompositionMiEvent(measurement)
            sendEventMap(data.toMap().withPeripheralId(peripheral))
        }
    }

    /**
     * Answers synchronously. On Android 12 and later a missing scan permission is returned as
     * DENIED before location is looked at; a missing fine location permission gives
     * LOCATION_MISSING; otherwise the result is AUTHORIZED. For example, scan granted and location
     * denied gives LOCATION_MISSING.
     */
    override fun requestAuthorization(callback: (Result<AuthorizationStatus>) -> Unit) {
        fun checkPermission(permission: String): AuthorizationStatus {
            return if (
                ContextCompat.checkSelfPermission(
                    activity,
                    permission,
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                AuthorizationStatus.AUTHORIZED
            } else {
                AuthorizationStatus.DENIED
            }
        }

        if (!legacyPermissions) {
            val bluetoothAuthorization = checkPermission(Manifest.permission.BLUETOOTH_SCAN)
            if (bluetoothAuthorization != AuthorizationStatus.AUTHORIZED) {
                callback(Result.success(bluetoothAuthorization))
                return
            }
        }

        val locationAuthorization = checkPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        if (locationAuthorization == AuthorizationStatus.DENIED || locationAuthorization == AuthorizationStatus.NOT_DETERMINED) {
            callback(Result.success(AuthorizationStatus.LOCATION_MISSING))
            return
        }

        callback(Result.success(locationAuthorization))
    }

    /**
     * Opens the system permission dialog for the whole permission set; the answer arrives later
     * through onRequestPermissionsResult, matched by the same request code.
     */
    override fun askBluetoothAuthorization(callback: (Result<Boolean>) -> Unit) {
        pendingPermissionCallback = callback
        ActivityCompat.requestPermissions(
            activity,
            permissions,
            1401,
        )
    }

    /**
     * Returns whether a scan was started. Bluetooth and location state are checked first; on
     * Android 12 and later an off adapter also launches the system enable request and this call
     * fails, so Dart has to call again once the user turns Bluetooth on.
     */
    fun startScan(serviceIds: JSONArray?): Boolean {
        discoveredPeripherals.clear()

        val hasPermissions = if (legacyPermissions) {
            isLocationEnabled()
        } else {
            ensureBluetoothEnabled() && isLocationEnabled()
        }

        // Without that readiness or without a service list, the service map stays as it was and
        // POWERED_OFF is reported.
        if (hasPermissions && serviceIds != null) {
            val newServiceMap = mutableMapOf<BtleService, ServiceConfiguration>()
            // Entries that are not objects or fail to parse are skipped: a list of a string, an
            // unparsable object and one valid object gives a one-entry map. A duplicate service
            // keeps the last configuration.
            for (index in 0 until serviceIds.length()) {
                val jsonService = serviceIds.optJSONObject(index) ?: continue
                ServiceConfiguration.parse(jsonService)?.let { newServiceMap[it.service] = it }
            }

            // A changed set of services stops the running scan before the map is replaced.
            if (newServiceMap.keys != serviceMap.keys) {
                scanner.stopScan(scanCallback)
            }

            serviceMap = newServiceMap
            // Before Android 12 the adapter has not been checked yet; an off adapter returns false
            // here after the new map is stored, with no status update.
            if (bluetoothAdapter?.isEnabled != true) {
                return false
            }

            // One filter per configured service UUID; Android delivers results that match any of
            // the filters.
            val filters = serviceMap.values.map { service ->
                ScanFilter.Builder()
                    .setServiceUuid(ParcelUuid(service.service.identifier))
                    .build()
            }
            // Low-latency mode with hardware batching off delivers each result as it is seen
            // rather than in delayed batches.
            val settings = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setUseHardwareBatchingIfSupported(false)
                .build()
            // Stopping first lets the same callback be started again with the new filters and
            // settings.
            scanner.stopScan(scanCallback)
            scanner.startScan(filters, settings, scanCallback)
            api.updateScanStatus(ScanStatus.SCANNING) { }
            return true
        }

        api.updateScanStatus(ScanStatus.POWERED_OFF) { }
        return false
    }

    private fun stopScanner() {
        if (bluetoothAdapter?.isEnabled == true) {
            scanner.stopScan(scanCallback)
        }
    }

    override fun stopScan() {
        stopScanner()
        api.updateScanStatus(ScanStatus.IDLE) { }
    }

    /**
     * Answers asynchronously. The callback is stored before connectGatt so the connection listener
     * can answer true on connect, or false on disconnect or when Bluetooth or location turns off.
     * Only peripherals found by the current scan can be connected.
     */
    override fun connect(peripheralId: String, callback: (Result<Boolean>) -> Unit) {
        val peripheral = discoveredPeripherals[peripheralId]
        if (peripheral == null) {
            callback(Result.success(false))
            return
        }
        pendingConnects[peripheralId] = callback

        // The body composition user data, if that service is configured, is handed to the
        // connection so its endpoints can use it.
        val bodyConfiguration = serviceMap[BtleService.BODY_COMPOSITION] as? BodyCompositionConfiguration
        val userData = bodyConfiguration?.userData
        val proxy = ServiceDiscoveryCallback(
            activity,
            connectionCallback,
            userData,
        ) { services ->
            val serviceNames = services
                .map { service -> service.serviceLabel() }
                .filterNotNull()
                .joinToString(",")
            mainHandler.post {
                eventSink?.success(
                    listOf(
                        "supportedServices",
                        mapOf(
                            "peripheralId" to peripheralId,
                            "services" to serviceNames,
                        ),
                    ),
                )
            }
        }
        // Endpoints are set up for the UUIDs of all configured services, and the proxy is stored
        // on the peripheral before the connection starts, because commands reach endpoints through
        // it.
        val observedUuids = serviceMap.values.map { configuration -> configuration.service.identifier }
        proxy.setupEndpoints(observedUuids)
        peripheral.connection = proxy
        // autoConnect false asks for a direct connection attempt now rather than waiting for the
        // device to come into range.
        val gattConnection = peripheral.device.connectGatt(
            activity,
            false,
            proxy,
        )
        // Only a peripheral with a GATT handle is registered, since the connection listener and
        // all commands look peripherals up in the registry. Without one the connect is answered
        // false.
        if (gattConnection != null) {
            gattHandles[peripheralId] = gattConnection
            peripheralRegistry.add(peripheral)
        } else {
            pendingConnects.remove(peripheralId)?.invoke(Result.success(false))
        }
    }

    /**
     * A null id disconnects every registered peripheral, looping over a copy because the registry
     * can change while the loop runs. A single disconnect only asks the GATT client; the registry
     * entry and the handle are released when onDeviceDisconnected arrives. An unknown id does
     * nothing.
     */
    override fun disconnect(peripheralId: String?) {
        if (peripheralId == null) {
            peripheralRegistry.peripherals.toList().forEach { peripheral ->
                disconnect(peripheral.id)
            }
            return
        }

        val gatt = peripheralRegistry.findById(peripheralId)?.connection?.gatt
        gatt?.disconnect()
    }

    /**
     * The answer is deferred: the request is stored, a Unity equipment GATT endpoint carrying the
     * serialized profile is registered, and handleUnityLogin answers when the login or
     * failed-login broadcast for this peripheral arrives. An unregistered peripheral or a profile
     * that cannot be built fails at once.
     */
    override fun requestUnityLogin(
        peripheralId: String,
        bluetoothId: String,
        firstName: String,
        age: Long,
        heightCm: Double,
        gender: String,
        loginType: Long?,
        callback: (Result<UnityLoginResponse?>) -> Unit,
    ) {
        val peripheral = peripheralRegistry.findById(peripheralId)
        if (peripheral == null) {
            callback(Result.failure(FlutterError("PeripheralNotFound", "Could not find peripheral named $peripheralId", null)))
            return
        }

        val user = UnityUserProfile.create(
            bluetoothId,
            firstName,
            age.toInt(),
            heightCm,
            if (gender.lowercase() == "m") {
                UnityUserProfile.Gender.male
            } else {
                UnityUserProfile.Gender.female
            },
            if (loginType == null || loginType != 2L) {
                UnityUserProfile.LoginType.standard
            } else {
                UnityUserProfile.LoginType.magic
            },
        )

        if (user == null) {
            callback(Result.failure(FlutterError("Failure", "Could not create unity user profile", null)))
            return
        }

        // Stored before the endpoint is registered so that a broadcast raised as a result already
        // finds it.
        pendingUnityLogin = peripheralId to callback
        peripheral.connection?.registerEndpoints(
            listOf(
                UnityEquipmentGatt(user.toBytes()),
            ),
        )
    }

    /**
     * Both fire-and-forget senders return silently when the peripheral or its fitness machine
     * endpoint is missing.
     */
    override fun sendFitnessMachineHrValue(peripheralId: String, value: Long) {
        val endpoint = peripheralRegistry.findById(peripheralId)
            ?.connection
            ?.getEndpoint(FitnessUuids.serviceUuid()) as? FitnessMachineEndpoint
            ?: return
        endpoint.sendHeartRate(value.toInt())
    }

    override fun sendFitnessMachineLevelValue(peripheralId: String, value: Long) {
        val endpoint = peripheralRegistry.findById(peripheralId)
            ?.connection
            ?.getEndpoint(FitnessUuids.serviceUuid()) as? FitnessMachineEndpoint
            ?: return
        endpoint.setResistance(value.toInt())
    }

    /**
     * Fails with PeripheralNotFound when there is no fitness machine endpoint, even for a
     * registered peripheral, and with BadRequest when the request has no command mapping;
     * otherwise the device's response code is mapped and returned.
     */
    override fun sendFitnessMachineControlRequest(
        peripheralId: String,
        command: FitnessMachineControlRequest,
        callback: (Result<FitnessMachineControlResponse>) -> Unit,
    ) {
        val endpoint = peripheralRegistry.findById(peripheralId)
            ?.connection
            ?.getEndpoint(FitnessUuids.serviceUuid()) as FitnessMachineEndpoint?
        if (endpoint == null) {
            callback(Result.failure(FlutterError("PeripheralNotFound", "Could not find peripheral named $peripheralId", null)))
            return
        }

        val mappedCommand = command.toControlCommand()
        if (mappedCommand == null) {
            callback(Result.failure(FlutterError("BadRequest", "Invalid FitnessMachine command", null)))
            return
        }

        endpoint.sendCommand(activity, mappedCommand) { responseCode ->
            callback(Result.success(responseCode.toControlResponse()))
        }
    }

    /**
     * False when the peripheral or its endpoint is missing, otherwise whatever the endpoint
     * reports.
     */
    override fun isHrValueSendSupported(peripheralId: String): Boolean {
        val endpoint = peripheralRegistry.findById(peripheralId)
            ?.connection
            ?.getEndpoint(FitnessUuids.serviceUuid()) as? FitnessMachineEndpoint
            ?: return false
        return endpoint.isHeartRateSendSupported()
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    /**
     * Registers for permission results and reads the Bluetooth adapter; reattachment after a
     * configuration change repeats this with the new activity.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        binding.addRequestPermissionsResultListener(this)
        bluetoothAdapter = activity.getSystemService(BluetoothManager::class.java)?.adapter
    }

    /**
     * Detaching keeps the last activity reference; nothing is released here.
     */
    override fun onDetachedFromActivityForConfigChanges() {}

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivity() {}

    /**
     * api is created before the receivers are registered because several of them call it. The
     * generated host API and the JSON method channel are both served by this object.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        api = BtleFlutterApi(binding.binaryMessenger)
        BtleHostApi.setUp(binding.binaryMessenger, this)

        MethodChannel(binding.binaryMessenger, channelName, JSONMethodCodec.INSTANCE).setMethodCallHandler(this)
        EventChannel(binding.binaryMessenger, eventsChannelName, JSONMethodCodec.INSTANCE).setStreamHandler(this)
        registerReceivers(binding.applicationContext)
    }

    /**
     * Only the broadcast receivers are released on engine detach.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        unregisterReceivers(binding.applicationContext)
    }

    /**
     * startScan checks authorization first; if it is missing, Dart is told NOT_AUTHORIZED,
     * permission is requested, and the scan starts only once every permission is granted. request
     * parses a ServiceRequest and hands it to handleCommand, and one that cannot be parsed answers
     * false.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "startScan") {
            requestAuthorization { status ->
                if (status.getOrNull() == AuthorizationStatus.AUTHORIZED) {
                    // Arguments that are not a JSONArray become null, and startScan then reports
                    // POWERED_OFF and returns false.
                    result.success(startScan(call.arguments as? JSONArray))
                } else {
                    api.updateScanStatus(ScanStatus.NOT_AUTHORIZED) { }
                    askBluetoothAuthorization { permission ->
                        if (permission.getOrDefault(false)) {
                            result.success(startScan(call.arguments as? JSONArray))
                        } else {
                            result.success(false)
                        }
                    }
                }
            }
        } else if (call.method == "request") {
            val request = (call.arguments as? JSONObject)?.let { ServiceRequest.parse(it) }
            if (request == null) {
                result.success(false)
            } else {
                handleCommand(request, result)
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ): Boolean {
        // Other request codes return false so other listeners can take them. For example, grant
        // results of granted, denied, granted answer false.
        if (requestCode != 1401) {
            return false
        }
        // Granted only if every requested permission is granted. An empty grantResults, from an
        // interrupted request, is not granted.
        val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        pendingPermissionCallback?.invoke(Result.success(granted))
        pendingPermissionCallback = null
        return true
    }

    /**
     * Answers each command through result once, with false when the peripheral is not registered,
     * the service does not suit the command, the payload has the wrong type or the endpoint is
     * missing. Dumbbell commands are answered from endpoint callbacks, so the answer comes after
     * the device replies.
     */
    private fun handleCommand(
        command: ServiceRequest,
        result: MethodChannel.Result,
    ) {
        val peripheral = peripheralRegistry.findById(command.peripheralId)
        if (peripheral == null) {
            result.success(false)
            return
        }

        when (command.command) {
            BtleServiceCommand.GET_STATE -> when (command.service) {
                BtleService.DUMBBELLS -> {
                    val dumbbells = peripheral.connection
                        ?.getEndpoint(DumbbellsUuids.serviceUuid)
                        as? DumbbellsEndpoint
                    if (dumbbells == null) {
                        result.success(false)
                    } else {
                        // GET_STATE only reports whether a status could be read; the status itself
                        // is not returned here.
                        dumbbells.readStatus { status ->
                            result.success(status != null)
                        }
                    }
                }
                else -> result.success(false)
            }

            BtleServiceCommand.SET_STATE -> when (command.service) {
                BtleService.DUMBBELLS -> {
                    val configuration = command.payload as? DumbbellsStatusData.Configuration
                    val dumbbells = peripheral.connection
                        ?.getEndpoint(DumbbellsUuids.serviceUuid)
                        as? DumbbellsEndpoint
                    if (configuration == null || dumbbells == null) {
                        result.success(false)
                    } else {
                        dumbbells.setStatus(activity, configuration) { configured ->
                            result.success(configured)
                        }
                    }
                }
                else -> result.success(false)
            }

            BtleServiceCommand.SET_TARGET_MOVEMENT -> when (command.service) {
                BtleService.DUMBBELLS -> {
                    val movementType = command.payload as? DumbbellsMovementType
                    val dumbbells = peripheral.connection
                        ?.getEndpoint(DumbbellsUuids.serviceUuid)
                        as? DumbbellsEndpoint
                    if (movementType == null || dumbbells == null) {
                        result.success(false)
                    } else {
                        dumbbells.requestMovement(movementType) { configured ->
                            result.success(configured)
                        }
                    }
                }
                else -> result.success(false)
            }

            BtleServiceCommand.SET_BLINK_MODE -> when (command.service) {
                BtleService.DUMBBELLS -> {
                    val blinkMode = command.payload as? DumbbellsBlinkMode
                    val dumbbells = peripheral.connection
                        ?.getEndpoint(DumbbellsUuids.serviceUuid)
                        as? DumbbellsEndpoint
                    if (blinkMode == null || dumbbells == null) {
                        result.success(false)
                    } else {
                        // OFF selects LED off with amber, WHITE a white fade, and any other mode
                        // an amber fade, because the colour test only recognises WHITE.
                        dumbbells.setLed(
                            if (blinkMode == DumbbellsBlinkMode.OFF) {
                                DumbbellsLedMode.off
                            } else {
                                DumbbellsLedMode.fade
                            },
                            if (blinkMode == DumbbellsBlinkMode.WHITE) {
                                DumbbellsLedColor.white
                            } else {
                                DumbbellsLedColor.amber
                            },
                        ) { configured ->
                            result.success(configured)
                        }
                    }
                }
                else -> result.success(false)
            }

            BtleServiceCommand.RESET_REPETITIONS -> when (command.service) {
                BtleService.DUMBBELLS -> {
                    val dumbbells = peripheral.connection
                        ?.getEndpoint(DumbbellsUuids.serviceUuid)
                        as? DumbbellsEndpoint
                    if (dumbbells == null) {
                        result.success(false)
                    } else {
                        dumbbells.resetRepetitions { reset ->
                            result.success(reset)
                        }
                    }
                }
                else -> result.success(false)
            }

            BtleServiceCommand.OTA_UPDATE_START -> {
                val request = command.payload as? OtaUpdateRequest
                // The request path is parsed as a URI and must have a path part; the file is then
                // opened through the content resolver.
                val filePath = request?.path?.let(Uri::parse)
                if (request == null || filePath?.path == null) {
                    result.success(false)
                    return
                }

                try {
                    // The whole firmware image is read into memory in fixed-size chunks before the
                    // OTA endpoint is registered with it and the request's chunk delay. True means
                    // the update was started, not finished; progress, success and failure come
                    // later as broadcasts.
                    activity.contentResolver.openInputStream(filePath)?.use { input ->
                        val buffer = ByteArrayOutputStream()
                        val chunk = ByteArray(0x2000)
                        while (true) {
                            val read = input.read(chunk)
                            if (read == -1) {
                                break
                            }
                            buffer.write(chunk, 0, read)
                        }
                        peripheral.connection?.registerEndpoints(
                            listOf(
                                OtaEndpoint(buffer.toByteArray(), request.chunkDelay),
                            ),
                        )
                        result.success(true)
                        return
                    }
                    // Reached when the resolver returns no stream.
                    result.success(false)
                    return
                } catch (_: Exception) {
                    // Any open or read error answers false, so a missing or unreadable file never
                    // reaches the device.
                    result.success(false)
                    return
                }
            }

            BtleServiceCommand.OTA_UPDATE_ABORT -> {
                // Aborting unregisters the OTA endpoint if one exists and answers true either way.
                peripheral.connection?.getEndpoint(OtaUuids.baseUuid)?.let { endpoint ->
                    peripheral.connection?.unregisterEndpoints(listOf(endpoint))
                }
                result.success(true)
            }

            BtleServiceCommand.REBOOT -> {
                val uartEndpoint = peripheral.connection
                    ?.getEndpoint(UartUuids.serviceUuid)
                    as? UartEndpoint
                if (uartEndpoint == null) {
                    result.success(false)
                    return
                }

                // The name test is case-sensitive: a peripheral named "Dumbbell Pro" reboots with
                // the argument "0", one named "dumbbell" with no arguments.
                val rebootArgs = if (peripheral.name.contains("Dumbbell")) {
                    listOf("0")
                } else {
                    emptyList()
                }
                uartEndpoint.send(
                    activity,
                    UartMessage("SREBOOT", rebootArgs),
                ) { rebooted ->
                    result.success(rebooted)
                }
            }

            BtleServiceCommand.SEND_UART_MESSAGE -> {
                val uartEndpoint = peripheral.connection
                    ?.getEndpoint(UartUuids.serviceUuid)
                    as? UartEndpoint
                val message = command.payload as? UartMessage
                if (uartEndpoint == null || message == null) {
                    result.success(false)
                } else {
                    uartEndpoint.send(activity, message) { sent ->
                        result.success(sent)
                    }
                }
            }

            BtleServiceCommand.READ_STATS -> when (command.service) {
                BtleService.DUMBBELLS -> {
                    val dumbbells = peripheral.connection
                        ?.getEndpoint(DumbbellsUuids.serviceUuid)
                        as? DumbbellsEndpoint
                    if (dumbbells == null) {
                        result.success(false)
                    } else {
                        // True is answered as soon as statistics arrive; the statistics themselves
                        // follow as a serviceData event posted to the main looper.
                        dumbbells.getFullStatistics { stats ->
                            if (stats == null) {
                                result.success(false)
                            } else {
                                result.success(true)
                                mainHandler.post {
                                    sendEventMap(StatisticData(BtleService.DUMBBELLS, stats).toMap().withPeripheralId(peripheral))
                                }
                            }
                        }
                    }
                }
                else -> result.success(false)
            }

            BtleServiceCommand.UNLOCK_SOLNOTOR_MENU -> {
                val writer = peripheral.connection
                    ?.getEndpoint(BleUuids.serviceUuid)
                    as? AccessPriorityWriter
                val payload = command.payload as? SolnotorMenuUnlockerData
                if (writer == null || payload == null) {
                    result.success(false)
                } else {
                    // Only whether the write succeeded is returned.
                    writer.writeAccessPriorityAndPackage(payload.userAccessPriority, payload.packageName) { unlocked ->
                        result.success(unlocked.isSuccess)
                    }
                }
            }
        }
    }

    /**
     * Answers the pending Unity login for the broadcasting peripheral: a login with data returns
     * the equipment id and name, a login without parsable data a failure, and a failed login a
     * null success. Broadcasts from unknown addresses or other peripherals, or with no login
     * pending, change nothing; the pending login is cleared only after it is answered.
     */
    private fun handleUnityLogin(
        intent: Intent?,
        loginSuccess: Boolean,
    ) {
        val peripheral = findPeripheral(intent) ?: return
        val address = peripheral.id
        val rawLogin = intent?.getStringExtra(UnityEquipment.Broadcasts.equipmentKey)
        val loginData = rawLogin?.let { UnityEquipment.fromJson(it) }
        val pendingLogin = pendingUnityLogin ?: return

        if (pendingLogin.first != address) {
            return
        }

        if (loginSuccess) {
            if (loginData != null) {
                pendingLogin.second.invoke(
                    Result.success(
                        UnityLoginResponse(loginData.id.toLong(), loginData.name),
                    ),
                )
            } else {
                pendingLogin.second.invoke(
                    Result.failure(FlutterError("Failure", "Missing unity login data", null)),
                )
            }
        } else {
            pendingLogin.second.invoke(Result.success(null))
        }
        pendingUnityLogin = null
    }

    /**
     * Reports OTA progress read from the peripheral's OTA endpoint. Success or failure also
     * unregisters that endpoint, so later OTA broadcasts for the peripheral are dropped until a
     * new update registers one. For example, a failure broadcast sends completed false and error
     * true with the last progress.
     */
    private fun handleOtaEvent(
        intent: Intent?,
        eventName: String,
    ) {
        val peripheral = findPeripheral(intent) ?: return
        val endpoint = peripheral.connection
            ?.getEndpoint(OtaUuids.baseUuid)
            as? OtaEndpoint
            ?: return

        val status = OtaUpdateEvent(endpoint.progress, false, false)
        if (eventName == "otaFirmwareUpdateSuccess") {
            status.setCompleted(true)
            peripheral.connection?.unregisterEndpoints(listOf(endpoint))
        } else if (eventName == "otaFirmwareUpdateFailed") {
            status.setHasError(true)
            peripheral.connection?.unregisterEndpoints(listOf(endpoint))
        }
        sendEventMap(status.toMap().withPeripheralId(peripheral))
    }

    /**
     * Null when the broadcast's peripheral is not registered, which drops the sample.
     */
    private fun attachDeviceData(
        rawData: Map<String, Any?>,
        intent: Intent?,
    ): Map<String, Any?>? {
        val peripheral = findPeripheral(intent) ?: return null
        return FitnessMachineSampleEvent(rawData).toMap().withPeripheralId(peripheral)
    }

    /**
     * Broadcasts carry the device address as a string extra; only registered peripherals are
     * found, so data from a disconnected device is ignored.
     */
    private fun findPeripheral(intent: Intent?): Peripheral? {
        val address = intent?.getStringExtra("BluetoothDevice") ?: return null
        return peripheralRegistry.findById(address)
    }

    private fun isLocationEnabled(): Boolean {
        val lm = activity.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        return lm?.isLocationEnabled == true
    }

    // A peripheral that matches only the fitness machine service must be one of the configured machine types.
    private fun isAllowedService(peripheral: Peripheral): Boolean {
        // For example, with heart rate and fitness machine configured, a device advertising only
        // the fitness machine service must match a configured machine type, while one advertising
        // both passes; a device sharing none of the configured services passes as well.
        val intersection = serviceMap.keys.intersect(peripheral.services)
        if (intersection != setOf(BtleService.FITNESS_MACHINE)) {
            return true
        }

        val machineConfiguration = serviceMap[BtleService.FITNESS_MACHINE] as? FitnessMachineConfiguration ?: return true
        // A peripheral with no known machine type counts as undefined, and an empty type list
        // accepts every type.
        val machineType = peripheral.fitnessMachineType ?: FitnessMachineType.undefined
        return machineConfiguration.machineTypes.isEmpty() || machineConfiguration.machineTypes.contains(machineType)
    }

    /**
     * The enable request only asks the user and its result is not awaited, so this returns false
     * until the adapter is on.
     */
    private fun ensureBluetoothEnabled(): Boolean {
        if (bluetoothAdapter?.isEnabled == true) {
            return true
        }
        val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        activity.startActivityForResult(intent, 1501)
        return false
    }

    private fun registerReceivers(context: Context) {
        // Adapter and location changes are system broadcasts, so these two receivers are exported;
        // every other action is sent within the app and is registered as not exported.
        ContextCompat.registerReceiver(context, adapterStateReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), ContextCompat.RECEIVER_EXPORTED)
        ContextCompat.registerReceiver(context, locationModeReceiver, IntentFilter(LocationManager.MODE_CHANGED_ACTION), ContextCompat.RECEIVER_EXPORTED)

        val internalFlags = ContextCompat.RECEIVER_NOT_EXPORTED
        ContextCompat.registerReceiver(context, unityLoginReceiver, IntentFilter(UnityEquipment.Broadcasts.loginAction), internalFlags)
        ContextCompat.registerReceiver(context, unityLogoutReceiver, IntentFilter(UnityEquipment.Broadcasts.failLoginAction), internalFlags)
        ContextCompat.registerReceiver(context, fitnessStatusReceiver, IntentFilter("fmStatusUpdated"), internalFlags)
        ContextCompat.registerReceiver(context, heartRateReceiver, IntentFilter("hrDidUpdate"), internalFlags)
        ContextCompat.registerReceiver(context, deviceInfoReceiver, IntentFilter("deviceInformationUpdated"), internalFlags)
        ContextCompat.registerReceiver(context, batteryReceiver, IntentFilter("battLevelDidUpdate"), internalFlags)
        ContextCompat.registerReceiver(context, crossTrainerReceiver, IntentFilter("fmCrossTrainerDataSampled"), internalFlags)
        ContextCompat.registerReceiver(context, treadmillReceiver, IntentFilter("fmTreadmillDataSampled"), internalFlags)
        ContextCompat.registerReceiver(context, indoorBikeReceiver, IntentFilter("fmIndoorBikeDataSampled"), internalFlags)
        ContextCompat.registerReceiver(context, rowerReceiver, IntentFilter("fmRowerDataSampled"), internalFlags)
        ContextCompat.registerReceiver(context, stepClimberReceiver, IntentFilter("fmStepClimberDataSampled"), internalFlags)
        ContextCompat.registerReceiver(context, uartReceiver, IntentFilter("uartResponseReceived"), internalFlags)
        ContextCompat.registerReceiver(context, dumbbellStatusReceiver, IntentFilter("dumbbellStatusUpdated"), internalFlags)
        ContextCompat.registerReceiver(context, dumbbellRepReceiver, IntentFilter("dumbbellRepUpdated"), internalFlags)
        ContextCompat.registerReceiver(context, dumbbellCalibReceiver, IntentFilter("dumbbellCalibrationUpdated"), internalFlags)
        ContextCompat.registerReceiver(context, otaProgressReceiver, IntentFilter("otaFirmwareUpdateProgress"), internalFlags)
        ContextCompat.registerReceiver(context, otaSuccessReceiver, IntentFilter("otaFirmwareUpdateSuccess"), internalFlags)
        ContextCompat.registerReceiver(context, otaFailedReceiver, IntentFilter("otaFirmwareUpdateFailed"), internalFlags)
        ContextCompat.registerReceiver(context, physicalSensorReceiver, IntentFilter("tgPhysicalSensorDataSampled"), internalFlags)
        ContextCompat.registerReceiver(context, miMeasurementReceiver, IntentFilter("bcMiMeasurementSampled"), internalFlags)
    }

    private fun unregisterReceivers(context: Context) {
        val receivers = listOf(
            adapterStateReceiver,
            locationModeReceiver,
            unityLoginReceiver,
            unityLogoutReceiver,
            fitnessStatusReceiver,
            heartRateReceiver,
            deviceInfoReceiver,
            batteryReceiver,
            crossTrainerReceiver,
            treadmillReceiver,
            indoorBikeReceiver,
            rowerReceiver,
            stepClimberReceiver,
            uartReceiver,
            dumbbellStatusReceiver,
            dumbbellRepReceiver,
            dumbbellCalibReceiver,
            otaProgressReceiver,
            otaSuccessReceiver,
            otaFailedReceiver,
            physicalSensorReceiver,
            miMeasurementReceiver,
        )

        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is ignored so the remaining receivers still get unregistered.
        receivers.forEach { receiver ->
            try {
                context.unregisterReceiver(receiver)
            } catch (_: IllegalArgumentException) {
            }
        }
    }

    /**
     * All service data shares the serviceData event name, so each payload map carries the
     * peripheral id next to its own fields.
     */
    private fun sendEventMap(payload: Map<String, Any?>) {
        eventSink?.success(listOf("serviceData", payload))
    }
}

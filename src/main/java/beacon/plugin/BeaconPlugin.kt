/*
 * Connects a Flutter engine to the AltBeacon library through BeaconPlugin. Calls from Dart check
 * or request location and Bluetooth permissions, and start or stop watching regions keyed by an
 * identifier string. Library callbacks for region entry, exit and ranging are posted to a
 * main-looper handler and forwarded through flutterApi. onAttachedToEngine must run first, because
 * it sets context, flutterApi and the lateinit beaconManager that every other call uses. The
 * activity and permission launcher exist only while an activity is attached. permissionResult
 * links the launcher's result callback to the coroutine waiting on it.
 */
package beacon.plugin

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

import java.util.Locale

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.BeaconParser
import org.altbeacon.beacon.Identifier
import org.altbeacon.beacon.MonitorNotifier
import org.altbeacon.beacon.RangeNotifier
import org.altbeacon.beacon.Region

class BeaconPlugin : FlutterPlugin, BeaconHostApi, ActivityAware, RangeNotifier, MonitorNotifier {
    private lateinit var context: Context
    private var activity: Activity? = null
    private var permissionLauncher: ActivityResultLauncher<Array<String>>? = null
    private lateinit var flutterApi: FlutterBeaconApi
    /**
     * SupervisorJob keeps one failed launch from cancelling the others. Dispatchers.Main keeps
     * permissionResult reads and writes on the main thread. onDetachedFromEngine cancels the
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private lateinit var beaconManager: BeaconManager
    /**
     * This is non-null and active while a request waits for the launcher. onPermissionsResult
     * completes it, and it is reset to null when the request ends.
     */
    private var permissionResult: CompletableDeferred<Boolean>? = null
    /**
     * Stores the Region built for each identifier so that stopMonitoring can hand the same object
     * back to the manager. A second start with the same key replaces the stored entry.
     */
    private val regions = mutableMapOf<String, Region>()

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        context = flutterPluginBinding.applicationContext
        flutterApi = FlutterBeaconApi(flutterPluginBinding.binaryMessenger)
        // Registers this instance as the handler for host calls coming from Dart.
        BeaconHostApi.setUp(flutterPluginBinding.binaryMessenger, this)
        configureBeaconManager()
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Passing null unregisters the handler.
        BeaconHostApi.setUp(binding.binaryMessenger, null)
        beaconManager.removeMonitorNotifier(this)
        beaconManager.removeRangeNotifier(this)
        // Drops posted notifications that have not run yet, so flutterApi is not called after
        // detachment.
        handler.removeCallbacksAndMessages(null)
        scope.cancel()
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        this.activity = binding.activity
        // Only a ComponentActivity can register for activity results. Without one,
        // requestPermissions fails with IllegalStateException.
        if (binding.activity is ComponentActivity) {
            permissionLauncher = (binding.activity as ComponentActivity).registerForActivityResult(
                ActivityResultContracts.RequestMultiplePermissions()
            ) { onPermissionsResult(it) }
        } else {
            permissionLauncher = null
        }
    }
    override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) = onAttachedToActivity(binding)
    /**
     * Cancelling a pending deferred makes its await throw CancellationException, which is an
     * Exception. The catch in requestPermissions then clears the state and reports failure.
     */
    override fun onDetachedFromActivity() { activity = null; permissionLauncher?.unregister(); permissionLauncher = null; permissionResult?.cancel(); permissionResult = null }

    private val locationPermission = android.Manifest.permission.ACCESS_FINE_LOCATION
    private val backgroundLocationPermission = android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
    private val bluetoothScanPermission = android.Manifest.permission.BLUETOOTH_SCAN
    private val bluetoothConnectPermission = android.Manifest.permission.BLUETOOTH_CONNECT

    override fun isBluetoothLeSupported(): Boolean {
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
    }

    /**
     * Reads grant state without prompting. The result is true only if every listed permission is
     * granted.
     */
    override fun checkPermissions(includeBackground: Boolean, callback: (Result<Boolean>) -> Unit) {
        val permissionsToCheck = getPermissionList(includeBackground)
        val allGranted = permissionsToCheck.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
        callback(Result.success(allGranted))
    }

    override fun requestPermissions(includeBackground: Boolean, callback: (Result<Boolean>) -> Unit) {
        scope.launch {
            try {
                if (activity == null || permissionLauncher == null) {
                    throw IllegalStateException("Activity or permission launcher not available.")
                }
                // Rejects a second request while an earlier deferred is still incomplete.
                if (permissionResult?.isActive == true) {
                    throw IllegalStateException("A permission request is already in progress.")
                }

                val permissionsToRequest = getPermissionList(includeBackground)
                val missingPermissions = permissionsToRequest.filter {
                    ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
                }

                // When nothing is missing, the call succeeds without showing any dialog.
                if (missingPermissions.isEmpty()) {
                    callback(Result.success(true))
                    return@launch
                }

                // Ask for one permission at a time and stop at the first denial.
                for (perm in missingPermissions) {
                    // A completed deferred cannot be reused, so each permission gets a new one.
                    permissionResult = CompletableDeferred()
                    permissionLauncher?.launch(arrayOf(perm))
                    // Suspends on the main thread without blocking until onPermissionsResult
                    // completes the deferred. For example, if fine location is granted but scan is
                    // denied, the result is false and connect is never asked for.
                    val result = permissionResult!!.await()
                    if (!result) {
                        permissionResult = null
                        callback(Result.success(false))
                        return@launch
                    }
                }
                permissionResult = null
                callback(Result.success(true))
            } catch (e: Exception) {
                permissionResult = null
                callback(Result.failure(e))
            }
        }
    }

    override fun startMonitoring(beaconIdentifier: String, watchMode: Boolean, callback: (Result<Boolean>) -> Unit) {
        try {
            // A malformed identifier makes parse throw, which reaches the failure callback. The
            // Region sets only its first identifier, so the null second and third identifiers
            // match any value.
            val uuid = Identifier.parse(beaconIdentifier)
            val beaconRegion = Region(beaconIdentifier, uuid, null, null)
            regions[beaconIdentifier] = beaconRegion
            beaconManager.startMonitoring(beaconRegion)
            // Ranging runs together with monitoring so that didRangeBeaconsInRegion receives
            // distances for the region.
            beaconManager.startRangingBeacons(beaconRegion)
            Log.d("BeaconDartPlugin", "Started monitoring for region: $beaconIdentifier")
            callback(Result.success(true))
        } catch (e: Exception) {
            callback(Result.failure(e))
        }
    }

    override fun stopMonitoring(beaconIdentifier: String, callback: (Result<Unit>) -> Unit) {
        // An unknown identifier has nothing to stop and still reports success. Errors from the
        // manager are logged, not returned.
        regions.remove(beaconIdentifier)?.let { region ->
            try {
                beaconManager.stopRangingBeacons(region)
                beaconManager.stopMonitoring(region)
                Log.d("BeaconDartPlugin", "Stopped monitoring for region: $beaconIdentifier")
            } catch (e: Exception) {
                Log.e("BeaconDartPlugin", "Error stopping monitoring for $beaconIdentifier", e)
            }
        }
        callback(Result.success(Unit))
    }

    /**
     * The state is only logged; Dart is told about changes through didEnterRegion and
     * didExitRegion.
     */
    override fun didDetermineStateForRegion(state: Int, region: Region) {
        val isInside = state == MonitorNotifier.INSIDE
        Log.d("BeaconDartPlugin", "Determined state for ${region.uniqueId}: ${if (isInside) "INSIDE" else "OUTSIDE"}")
    }

     override fun didEnterRegion(region: Region) {
         Log.i("BeaconDartPlugin", "Entered region: ${region.uniqueId}")
         // Runs the Flutter call on the main looper's thread rather than on the thread that
         // delivered the callback.
         handler.post { notifyRegionEntered(region) }
     }

     override fun didExitRegion(region: Region) {
         Log.i("BeaconDartPlugin", "Exited region: ${region.uniqueId}")
         handler.post { notifyRegionExited(region) }
     }

    override fun didRangeBeaconsInRegion(beacons: Collection<Beacon>, region: Region) {
        if (beacons.isEmpty()) return
        // Uppercasing the key merges identifiers that differ only in letter case into one group.
        val beaconsByUuid = beacons.groupBy { it.id1.toString().uppercase(Locale.getDefault()) }
        // Each group keeps its smallest distance, the nearest beacon. For 2 m and 5 m under one key,
        // the result is 2.0.
        val distances = beaconsByUuid.mapNotNull { (uuid, uuidBeacons) ->
            uuidBeacons.minByOrNull { it.distance }?.let { uuid to it.distance.toDouble() }
        }.toMap()

        if (distances.isNotEmpty()) {
            handler.post { sendRangingResults(distances) }
        }
    }

    /**
     * This is initialized at construction, before any notifier can be registered, even though it
     * is declared below its uses.
     */
    private val handler = android.os.Handler(android.os.Looper.getMainLooper())

    private fun configureBeaconManager() {
        beaconManager = BeaconManager.getInstanceForApplication(context).apply {
            // Adds a parser for the given layout to the manager's list of parsers.
            beaconParsers.add(BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"))
            // Region state persistence is turned off, so monitoring state is not kept from an
            // earlier run.
            setRegionStatePersistenceEnabled(false)
            // A zero pause between foreground scan periods, together with the 1100 ms period
            // below, gives back-to-back scan cycles.
            setForegroundBetweenScanPeriod(0L)
            setForegroundScanPeriod(1100L)
            // Registers this plugin for both kinds of notification. onDetachedFromEngine removes
            // the registrations again.
            addMonitorNotifier(this@BeaconPlugin)
            addRangeNotifier(this@BeaconPlugin)
        }
        Log.d("BeaconDartPlugin", "BeaconDartPlugin attached to engine and configured.")
    }

    private fun onPermissionsResult(permissions: Map<String, Boolean>) {
        // The launcher is given one permission at a time, so the map normally has one entry. An
        // empty map counts as granted.
        val allGranted = permissions.values.all { it }
        permissionResult?.complete(allGranted)
    }

    /**
     * The order is fine location, then scan and connect on Android 12 and later, then background
     * location last. For example, includeBackground set to true on API 31 gives four entries.
     */
    private fun getPermissionList(includeBackground: Boolean): List<String> {
        val permissionsToRequest = mutableListOf<String>()
        permissionsToRequest.add(locationPermission)
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            permissionsToRequest.add(bluetoothScanPermission)
            permissionsToRequest.add(bluetoothConnectPermission)
        }
        if (includeBackground) {
            permissionsToRequest.add(backgroundLocationPermission)
        }
        return permissionsToRequest
    }

    private fun notifyRegionEntered(region: Region) {
        // The reply callback is empty, so any result or error from the Dart side is ignored.
        flutterApi.onRegionStateChanged(region.uniqueId, true) { }
    }

    private fun notifyRegionExited(region: Region) {
        flutterApi.onRegionStateChanged(region.uniqueId, false) { }
    }

    private fun sendRangingResults(distances: Map<String, Double>) {
        flutterApi.onBeaconsRanged(distances) { }
    }
}

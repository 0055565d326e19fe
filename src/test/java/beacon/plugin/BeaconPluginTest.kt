/*
 * Exercises the beacon plugin's Pigeon host API and its Dart callbacks, using Robolectric and the
 * beacon library's own manager. The permission test answers the system request by hand through the
 * activity. The monitoring test starts monitoring through Dart, then plays the library's part by
 * calling the notifiers the plugin registered with the manager. It then reads what the plugin sent
 * back on the Dart channels.
 */
package beacon.plugin

import android.Manifest
import android.content.pm.PackageManager
import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.Identifier
import org.altbeacon.beacon.Region
import org.altbeacon.beacon.distance.CurveFittedDistanceCalculator
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import testing.Dart
import testing.awaitTrue
import testing.startMainActivity

@RunWith(RobolectricTestRunner::class)
class BeaconPluginTest {
    private val activity = startMainActivity()
    private val dart = Dart(activity.flutterEngine)
    private val uuid = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6"

    private fun call(method: String, vararg arguments: Any?) =
        dart.send("dev.flutter.pigeon.beacon.plugin.BeaconHostApi.$method", arguments.toList(), BeaconHostApi.codec) as List<*>

    /**
     * Both test beacons share one identity and one transmit power, so only the RSSI sets their
     * computed distance.
     */
    private fun beacon(rssi: Int) = Beacon.Builder().setId1(uuid).setId2("1").setId3("2").setRssi(rssi).setTxPower(-59).build()

    @Test
    fun checksPermissionsAndStopsRequestingAtTheFirstDenial() {
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        assertEquals(listOf(true), call("isBluetoothLeSupported"))
        // With nothing granted yet, the check fails.
        assertEquals(listOf(false), call("checkPermissions", false))

        // startSend returns the reply function without waiting, because the answer only exists
        // once the permission request below is answered.
        val granted = dart.startSend("dev.flutter.pigeon.beacon.plugin.BeaconHostApi.requestPermissions", listOf(false), BeaconHostApi.codec)
        awaitTrue("the location request") { shadowOf(activity).lastRequestedPermission != null }
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
        // Denying fine location ends the request with false. The unchanged lastRequestedPermission
        // afterwards shows that no further permission was asked for.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))

        assertEquals(listOf(false), granted())
        assertEquals(request, shadowOf(activity).lastRequestedPermission)

        shadowOf(activity.application).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT
        )
        assertEquals(listOf(true), call("checkPermissions", false))
        // With true, the check needs more than the three permissions granted here, so it still
        // fails.
        assertEquals(listOf(false), call("checkPermissions", true))
    }

    @Test
    fun monitorsARegionAndSendsItsStateAndTheNearestBeaconsToDart() {
        val states = dart.receive("dev.flutter.pigeon.beacon.plugin.FlutterBeaconApi.onRegionStateChanged", BeaconHostApi.codec)
        val ranged = dart.receive("dev.flutter.pigeon.beacon.plugin.FlutterBeaconApi.onBeaconsRanged", BeaconHostApi.codec)
        // A fixed calculator makes near.distance the same value the plugin computes for the same
        // beacon.
        Beacon.setDistanceCalculator(CurveFittedDistanceCalculator(0.42093, 6.9476, 0.54992))

        assertEquals(listOf(true), call("startMonitoring", uuid, false))
        // The library hands what it scans to the notifiers registered with it.
        val manager = BeaconManager.getInstanceForApplication(activity)
        val region = Region(uuid, Identifier.parse(uuid), null, null)
        manager.monitoringNotifiers.forEach { it.didEnterRegion(region) }
        val near = beacon(-60)
        manager.rangingNotifiers.forEach { it.didRangeBeaconsInRegion(listOf(beacon(-85), near), region) }
        // The plugin's messages to Dart go through the main looper. They are only recorded in
        // states and ranged once it runs.
        ShadowLooper.idleMainLooper()

        assertEquals(listOf(listOf(uuid, true)), states)
        // Of the two beacons, only the nearer one at -60 dBm is reported, keyed by the upper-case
        // UUID.
        assertEquals(listOf(listOf(mapOf(uuid.uppercase() to near.distance))), ranged)

        assertEquals(listOf(null), call("stopMonitoring", uuid))
    }
}

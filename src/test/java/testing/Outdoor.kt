/*
 * Prepares Robolectric's location stack for outdoor tracking tests and feeds it GPS fixes. The
 * constructor first clears a static instance field on three app classes by reflection. It then
 * grants both location permissions and enables location and the GPS provider. fix and pass each
 * run the main looper, so posted callbacks have run before they return.
 */
package testing

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.solnotor.mywellness.outdoor.core.data.database.GpsTrackerDatabase
import com.solnotor.mywellness.outdoor.features.TgTextToSpeech
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tracking.GpsActivityTracker
import java.time.Duration

/**
 * The outdoor device: location on and allowed; the singletons a previous test's application left
 * (tracker, database, speech) are forgotten.
 */
class OutdoorDevice {
    val context: Context = RuntimeEnvironment.getApplication()
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    init {
        listOf(GpsActivityTracker::class.java, GpsTrackerDatabase::class.java, TgTextToSpeech::class.java).forEach {
            // set(null, null) works only on a static field; a class without a field named instance
            // makes getDeclaredField throw NoSuchFieldException.
            it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(locationManager).setLocationEnabled(true)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    /** A GPS fix here, delivered now. */
    fun fix(latitude: Double, longitude: Double, altitude: Double = 100.0) {
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = latitude
            it.longitude = longitude
            it.altitude = altitude
            it.accuracy = 5f
            // Wall-clock time, while elapsedRealtimeNanos comes from Robolectric's SystemClock,
            // which pass moves forward.
            it.time = System.currentTimeMillis()
            it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Lets the clock and the main looper run. */
    fun pass(seconds: Long) {
        // idleFor moves Robolectric's clock forward and runs the tasks that fall due by then; for
        // example, pass(30) runs anything posted with a delay of up to 30 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    }
}

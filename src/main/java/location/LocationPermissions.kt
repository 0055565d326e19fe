package location

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.provider.Settings
import androidx.core.location.LocationManagerCompat

object LocationPermissions {
    /** Whether the device's location is on. */
    fun isEnabled(context: Context) =
        LocationManagerCompat.isLocationEnabled(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

    /** Opens the location settings for the user to turn location on; false when there are none. */
    fun request(activity: Activity, requestCode: Int = 103): Boolean {
        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        if (intent.resolveActivity(activity.packageManager) == null) return false
        activity.startActivityForResult(intent, requestCode)
        return true
    }
}

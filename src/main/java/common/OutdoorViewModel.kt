package common

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.solnotor.mywellness.outdoor.core.data.database.GpsTrackerDatabase
import entities.GpsActivity
import tracking.GpsActivityTracker
import kotlin.concurrent.thread

class OutdoorViewModel : ViewModel() {
    private val session = MutableLiveData<GpsActivity?>()

    /** Opens the activity database off the main thread, ahead of the first session. */
    fun init(activity: Activity) {
        val context = activity.applicationContext
        thread { GpsTrackerDatabase.getDatabase(context) }
    }

    /** The stored session that is still open, or null, read off the main thread. */
    fun loadSession(context: Context): LiveData<GpsActivity?> {
        thread { session.postValue(GpsActivityTracker.loadOpenSession(context)) }
        return session
    }
}

fun isWearable(context: Context) = context.packageManager.hasSystemFeature(PackageManager.FEATURE_WATCH)

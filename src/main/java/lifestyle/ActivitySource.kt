package lifestyle

import android.app.Activity
import android.content.Context
import android.content.Intent
import java.util.Date

/**
 * A lifestyle data provider (Google Fit, Samsung Health): its authorization, as the legacy health
 * plugin drives it, and its step reads, as the background sync runs them.
 */
interface ActivitySource {
    fun checkAuthorization(activity: Context, callback: (PermissionStatus) -> Unit)

    fun requestAuthorization(activity: Activity, callback: (Boolean) -> Unit)

    fun fetchSteps(activity: Context, from: Date, to: Date, callback: (List<ActivityRecord>) -> Unit)

    fun onActivityResult(activity: Context, requestCode: Int, resultCode: Int, data: Intent?)

    /** errorCode is above 0 when the provider could not be asked. */
    class PermissionStatus(private val authorized: Boolean, private val errorCode: Int) {
        fun isAuthorized() = authorized

        fun errorCode() = errorCode
    }
}

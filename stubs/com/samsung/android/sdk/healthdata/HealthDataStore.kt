// Stand-in for the Samsung Health SDK (com.samsung.android.sdk.healthdata, not served here): the
// connection to the Samsung Health app, which succeeds only when that app is installed. The app's
// data and the permissions its user granted are kept per application.
package com.samsung.android.sdk.healthdata

import android.content.Context
import android.content.pm.PackageManager
import java.util.WeakHashMap

class HealthDataStore(context: Context, private val listener: ConnectionListener) {
    private val context = context.applicationContext
    internal val data: HostData get() = synchronized(hosts) { hosts.getOrPut(context) { HostData() } }

    fun connectService() = connectService(0)

    fun connectService(timeoutMillis: Long) {
        try {
            context.packageManager.getPackageInfo(PACKAGE, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            listener.onConnectionFailed(HealthConnectionErrorResult(HealthConnectionErrorResult.PLATFORM_NOT_INSTALLED))
            return
        }
        listener.onConnected()
    }

    fun disconnectService() {}

    interface ConnectionListener {
        fun onConnected()

        fun onConnectionFailed(error: HealthConnectionErrorResult?)

        fun onDisconnected()
    }

    internal class HostData {
        val rows = mutableMapOf<String, MutableList<Map<String, Any>>>()
        val granted = mutableSetOf<HealthPermissionManager.PermissionKey>()
    }

    private companion object {
        const val PACKAGE = "com.sec.android.app.shealth"
        val hosts = WeakHashMap<Context, HostData>()
    }
}

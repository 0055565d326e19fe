// Stand-in for the Samsung Health SDK (com.samsung.android.sdk.healthdata, not served here): the
// permissions the Samsung Health user granted this app. A request stands for the user accepting it.
package com.samsung.android.sdk.healthdata

import android.app.Activity

class HealthPermissionManager(private val store: HealthDataStore) {
    fun isPermissionAcquired(keys: Set<PermissionKey>): Map<PermissionKey, Boolean> {
        val granted = store.data.granted
        return synchronized(granted) { keys.associateWith { it in granted } }
    }

    fun requestPermissions(keys: Set<PermissionKey>, activity: Activity): HealthResultHolder<PermissionResult> {
        val granted = store.data.granted
        synchronized(granted) { granted.addAll(keys) }
        return HealthResultHolder(PermissionResult(keys.associateWith { true }))
    }

    data class PermissionKey(val dataType: String, val permissionType: PermissionType)

    enum class PermissionType { READ }

    class PermissionResult(val resultMap: Map<PermissionKey, Boolean>)
}

/*
 * Picks the package's first requested permission containing BLE_DATA_BROADCAST, falling back to an
 * empty string.
 */
package ble.peripheral

import android.content.Context
import android.content.pm.PackageManager

fun Context.findBroadcastPermission(): String {
    val packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
    return packageInfo.requestedPermissions!!.firstOrNull { it!!.contains("BLE_DATA_BROADCAST") }
        ?: ""
}

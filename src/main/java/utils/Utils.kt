/*
 * Builds the list of permissions that outdoor tracking asks for at the running Android level and
 * finds which of them are still missing. Also holds small extensions for views, fragments, toasts
 * and menu icons.
 */
package utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.os.Build
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.view.MenuItemCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * The permissions of outdoor tracking: index 0 is foreground location, index 1 background location
 * (Android 10+); then coarse location, and the Bluetooth ones of the heart-rate strap (Android 12+).
 */
fun requiredPermissions(): Array<String> = listOfNotNull(
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_BACKGROUND_LOCATION.takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q },
    Manifest.permission.ACCESS_COARSE_LOCATION,
    Manifest.permission.BLUETOOTH_SCAN.takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.S },
    Manifest.permission.BLUETOOTH_CONNECT.takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.S },
).toTypedArray()

fun hasPermissions(context: Context, permission: String) =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

/**
 * Keeps the order of the given array; an empty list means every permission is granted.
 */
fun missingPermissions(context: Context, permissions: Array<String>) = permissions.filterNot { hasPermissions(context, it) }

fun <T> Collection<T>?.isNotNullOrEmpty() = !isNullOrEmpty()

fun View.setVisible(visible: Boolean) {
    // GONE rather than INVISIBLE, so the hidden view takes no room in the layout.
    visibility = if (visible) View.VISIBLE else View.GONE
}

fun FragmentActivity.replaceFragment(fragment: Fragment, containerId: Int) {
    // commitNow applies the replacement before this returns, and no back stack entry is added.
    supportFragmentManager.beginTransaction().replace(containerId, fragment).commitNow()
}

fun Activity.showToast(text: String) {
    Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}

fun MenuItem.tint(color: Int) {
    // The same tint is used for every state of the icon.
    MenuItemCompat.setIconTintList(this, ColorStateList.valueOf(color))
}

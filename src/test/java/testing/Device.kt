package testing

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Looper
import java.util.concurrent.atomic.AtomicReference
import org.robolectric.Shadows.shadowOf

/** Installs an app with this package name on the Robolectric device. */
fun Context.installPackage(packageName: String) {
    shadowOf(packageManager).installPackage(PackageInfo().also { it.packageName = packageName })
}

/** Runs the main looper until the callback has given a value, or fails after ten seconds. */
fun <T> awaitCallback(start: ((T) -> Unit) -> Unit): T {
    val result = AtomicReference<List<T>>()
    start { result.set(listOf(it)) }
    val deadline = System.currentTimeMillis() + 10_000
    while (result.get() == null && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    return checkNotNull(result.get()) { "no callback" }.single()
}

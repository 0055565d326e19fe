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

/** Runs the main looper until the condition holds, or fails after ten seconds. */
fun awaitTrue(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out: $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** Starts an asynchronous call and returns the value it calls back with. */
fun <T> awaitCallback(start: ((T) -> Unit) -> Unit): T {
    val result = AtomicReference<List<T>>()
    start { result.set(listOf(it)) }
    awaitTrue("callback") { result.get() != null }
    return result.get().single()
}

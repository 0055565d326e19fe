package safety

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import java.io.File

/** Plain checks of the device's build and files for an unsafe platform. */
class SafetyChecker(private val context: Context) {
    /** A su binary on the device, or a build signed with test keys. */
    fun isRooted(): Boolean =
        Build.TAGS?.contains("test-keys") == true ||
            listOf("/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk").any { File(it).exists() }

    /** This app built debuggable, as a repackaged or attached copy would be. */
    fun isTampered(): Boolean = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    /** The build of an emulator image. */
    fun isEmulator(): Boolean =
        Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator") ||
            Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for") ||
            Build.HARDWARE == "goldfish" || Build.HARDWARE == "ranchu" || Build.PRODUCT.contains("sdk_gphone")
}

package lifestyle

import android.content.Context
import android.content.pm.PackageManager
import com.solnotor.sdk.lifestyle.LifestyleType

object LifestyleTypeProvider {
    /** The providers whose app is installed on the device. */
    fun getSupportedTypes(context: Context): List<LifestyleType> = LifestyleType.values().filter {
        try {
            context.packageManager.getPackageInfo(it.packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}

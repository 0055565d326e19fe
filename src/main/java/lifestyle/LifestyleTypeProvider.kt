package lifestyle

import android.content.Context
import com.solnotor.sdk.lifestyle.LifestyleType
import common.core.base.android.ui.utils.extensions.isPackageInstalled

object LifestyleTypeProvider {
    /** The providers whose app is installed on the device. */
    fun getSupportedTypes(context: Context): List<LifestyleType> =
        LifestyleType.values().filter { context.isPackageInstalled(it.packageName) }
}

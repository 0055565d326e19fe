// Stand-in for Google Cast (com.google.android.gms.cast.framework): the served library runs only
// inside Google Play services, a host that can't run here. The shared context is made once from
// the OptionsProvider the manifest names, as the library does; no session is ever started.
package com.google.android.gms.cast.framework

import android.content.Context
import android.content.pm.PackageManager

class CastContext private constructor() {
    companion object {
        private const val OPTIONS_PROVIDER = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME"
        private var instance: CastContext? = null

        @JvmStatic
        @Synchronized
        fun getSharedInstance(context: Context): CastContext = instance ?: run {
            val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            val providerName = checkNotNull(info.metaData?.getString(OPTIONS_PROVIDER)) { "The manifest names no $OPTIONS_PROVIDER" }
            val provider = Class.forName(providerName).getDeclaredConstructor().newInstance() as OptionsProvider
            provider.getCastOptions(context.applicationContext)
            CastContext().also { instance = it }
        }
    }
}

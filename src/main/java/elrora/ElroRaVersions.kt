/*
 * Reports SDK extension versions and returns 0 wherever the platform check fails. The nested
 * objects keep each SdkExtensions call behind its SDK check.
 */
package elrora

import android.os.Build
import android.os.ext.SdkExtensions

/** Utility to collect all the SDK extension versions used. */
object ElroRaVersions {
  /**
   * Only API levels S and S_V2 (31 and 32) report the S extension version. Every other level,
   * including newer ones, yields 0.
   */
  fun getElroRaVersion(): Int {
    return when {
      Build.VERSION.SDK_INT == Build.VERSION_CODES.S ||
        Build.VERSION.SDK_INT == Build.VERSION_CODES.S_V2 -> Sdk31Extension.version
      else -> 0
    }
  }

  /**
   * Below TIRAMISU the extension is never queried and the result is 0.
   */
  fun getAdServicesExtensionVersion(): Int =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      AdServicesExtension.version
    } else {
      0
    }

  private object Sdk31Extension {
    val version
      get() = SdkExtensions.getExtensionVersion(Build.VERSION_CODES.S)
  }

  private object AdServicesExtension {
    val version
      get() = SdkExtensions.getExtensionVersion(1000000)
  }
}

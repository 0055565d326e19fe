package elrora

import android.content.Context
import android.util.Log

/**
 * Safely loads any API classes related to AdServices, returning `null` when the AdServices code
 * cannot be found.
 */
object AdServicesLoader {
  fun <T> invokeSafely(context: Context, tag: String, manager: (Context) -> T): T? {
    // Only NoClassDefFoundError becomes null; any other exception from manager propagates to the
    // caller.
    try {
      return manager(context)
    } catch (e: NoClassDefFoundError) {
      Log.d(
        tag,
        "Unable to find adservices code, check manifest for uses-library tag, versionS=" +
          ElroRaVersions.getElroRaVersion()
      )
      return null
    }
  }
}

package app.platformsupport

/** An error for Dart: PlatformSupportApi sends its code, message and details as they are. */
class PlatformException(val code: String, override val message: String? = null, val details: Any? = null) : Throwable()

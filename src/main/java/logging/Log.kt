package logging

import android.util.Log

/** Logs a debug message tagged with the caller's class name. */
fun Any.log(message: String) {
    Log.d(javaClass.simpleName, message)
}

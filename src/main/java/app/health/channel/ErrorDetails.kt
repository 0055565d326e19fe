/*
 * Converts errors and plain values into lists for returning to a caller. A throwable becomes three
 * entries (code, message, details), and any other value becomes a single entry.
 */
package app.health.channel

import android.util.Log

fun Throwable.throwableToList(): List<Any?> {
    return buildThrowableList(this)
}

fun Any?.objectToList(): List<Any?> {
    return wrapObjectList(this)
}

fun buildThrowableList(e: Throwable): List<Any?> {
    if (e is TaggedException) {
        // Structured error. Send them through.
        return listOf(e.tag, e.message, e.payload)
    } else {
        // Plain error. Send them as generic details.
        val errorMessage = e.toString()
        // The details combine the cause with the full stack trace text.
        val stackTrace = "Cause: " + e.cause + ", " +
                "Stacktrace: " + Log.getStackTraceString(e)
        return listOf<Any>(e.javaClass.simpleName, errorMessage, stackTrace)
    }
}

fun wrapObjectList(o: Any?): List<Any?> {
    return listOf(o)
}

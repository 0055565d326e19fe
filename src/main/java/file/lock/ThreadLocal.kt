/*
 * Forwards to kotlinx asContextElement, which sets the thread-local while a coroutine runs; it
 * also exposes the current thread id.
 */
package file.lock

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.asContextElement as coroutineContextElement

fun <T> ThreadLocal<T>.asContextElement(value: T): CoroutineContext.Element =
    coroutineContextElement(value)

internal val currentThreadId: Long
    get() = Thread.currentThread().id

/*
 * Serializes work on one file name across threads and, when useFileLock is true, across processes.
 * A process-wide registry hands every instance for a name the same ReentrantLock, and a LockFile
 * adds the file lock on top.
 */
package file.lock

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Lock that allows locking over multiple-processes ([LockFile]) and multiple-threads ([ReentrantLock]).
 */
class InterProcessLock(filename: String, useFileLock: Boolean) {

    companion object {

        private val lockRegistry: MutableMap<String, ReentrantLock> = mutableMapOf()
        private fun getOrCreateMutex(filename: String): ReentrantLock = synchronized(this) {
                lockRegistry.getOrPut(filename) { ReentrantLock() }
        }

        private fun createLockFile(filename: String) = LockFile(filename)
    }

    private val fileMutex: ReentrantLock = getOrCreateMutex(filename)
    private val fileLock: LockFile?

    init {
        fileLock = if (useFileLock) createLockFile(filename) else null
    }

    fun <T> withLock(
        onLocked: () -> T,
        onLockError: (Throwable) -> Nothing
    ): T{
        return fileMutex.withLock {
            try {
                // The file lock is taken only while holding the mutex. If it fails, onLockError
                // must throw because it returns Nothing, so onLocked is skipped and withLock still
                // releases the mutex.
                fileLock?.lock()
            } catch (throwable: Throwable) {
                onLockError(throwable)
            }

            try {
                onLocked()
            } finally {
                fileLock?.unlock()
            }
        }
    }
}

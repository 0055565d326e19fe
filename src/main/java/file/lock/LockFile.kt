/*
 * Holds an exclusive lock on the file at path through an open FileChannel. A non-null channel
 * means the lock is held, and closing it in unlock releases the lock.
 */
package file.lock

import java.io.File
import java.io.FileOutputStream
import java.nio.channels.FileChannel

class LockFile(filename: String) {

    val path: String = "$filename.lck"

    private var channel: FileChannel? = null

    fun lock() {
        if (channel != null) {
            // Already locked
            return
        }
        try {
            val lockFile = File(path)
            lockFile.parentFile?.mkdirs()
            val stream = FileOutputStream(lockFile)
            channel = stream.channel
            // Blocks until no other process holds a lock on the file.
            channel?.lock()
        } catch (throwable: Throwable) {
            channel?.close()
            channel = null
            throw IllegalStateException("Unable to lock file: '$path'.", throwable)
        }
    }

    fun unlock() {
        val lockChannel = channel ?: return
        try {
            lockChannel.close()
        } finally {
            channel = null
        }
    }
}

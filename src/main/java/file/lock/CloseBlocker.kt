package file.lock

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class CloseBlocker(private val closeAction: () -> Unit) {

    private val blockCount = AtomicInteger(0)
    private val closed = AtomicBoolean(false)

    /**
     * Registers one more user until a matching call to [unblock].
     *
     * @return True if it's ok to proceed, keep in mind that it's thread safe! False is returned if already closed.
     */
    fun block(): Boolean = synchronized(this) {
        // Checked under the same monitor as unblock, so the count only grows while not closed.
        if (!isClosed()) {
            blockCount.incrementAndGet()
            return true
        }
        return false
    }

    fun isClosed(): Boolean = closed.get()

    /**
     * Releases one registration made by [block].
     */
    fun unblock() = synchronized(this) {
        val updatedBlockCount = blockCount.decrementAndGet()
        // A negative count means unblock ran more often than block; error throws
        // IllegalStateException.
        if (updatedBlockCount < 0) {
            error("Unbalanced call to unblock() detected.")
        }
    }
}

package app.io

/**
 * Closes [closeable] if it is not null. If [primary] is non-null and closing
 * fails as well, the close exception is added to [primary] as suppressed, so
 * [primary] stays the reported failure.
 */
fun closeResource(closeable: AutoCloseable?, primary: Throwable?) {
    if (closeable == null) return

    // Without a primary failure, any close exception propagates to the caller unchanged.
    if (primary == null) {
        closeable.close()
    } else {
        try {
            closeable.close()
        } catch (closeError: Throwable) {
            primary.addSuppressed(closeError)
        }
    }
}

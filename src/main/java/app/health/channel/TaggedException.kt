package app.health.channel

/**
 * Exception carrying a structured error: a tag, a message and a payload.
 */
class TaggedException : Throwable() {
    var tag: String? = null

    /**
     * Replaces Throwable's message with a settable one; it stays null until assigned.
     */
    public override var message: String? = null

    var payload: Any? = null
}

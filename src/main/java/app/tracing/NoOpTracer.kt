/*
 * Tracer whose beginSection opens nothing and returns null.
 */
package app.tracing

object NoOpTracer : BaseTracer() {
    override fun beginSection(className: String): Nothing? = null
}

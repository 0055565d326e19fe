/*
 * Keeps one process-wide session repository and, on flush, saves it only when it reports pending
 * changes, swallowing any exception.
 */
package app.session

import app.process.SessionRepository

object SessionRepositoryHolder {

    lateinit var sharedSessionRepository: SessionRepository

    @JvmStatic
    fun flush() {
        try {
            // A flush before any assignment creates the repository itself.
            if (!this::sharedSessionRepository.isInitialized) {
                sharedSessionRepository = SessionRepository.create()
            }

            if (sharedSessionRepository.hasPending()) {
                sharedSessionRepository.save()
            }

        } catch (ex: Exception) {
            // Failures while flushing are ignored.
        }
    }
}

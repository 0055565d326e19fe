package app.process

import java.util.UUID

/**
 * [UuidGenerator] backed by [UUID.randomUUID].
 */
object RandomUuidGenerator : UuidGenerator {
    /**
     * Each call gives a new random (version 4) UUID, so results are never repeatable.
     */
    override fun next(): UUID = UUID.randomUUID()
}

/*
 * Single-method interface, so callers can pass a lambda or RandomUuidGenerator.
 */
package app.process

import java.util.UUID

/**
 * Supplies UUIDs.
 */
fun interface UuidGenerator {
    fun next(): UUID
}

/*
 * Lists gender values keyed by raw integers 0 to 3; any other number decodes to null.
 */
package com.solnotor.health_dart

enum class Gender(val raw: Int) {
    EMPTY(0),
    FEMALE(1),
    MALE(2),
    OTHER(3),
    ;

    companion object {
        fun fromRaw(raw: Int): Gender? = values().find { it.raw == raw }
    }
}

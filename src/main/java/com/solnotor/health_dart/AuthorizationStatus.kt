/*
 * Lists authorization states exchanged as raw integers; fromRaw returns null for any unlisted
 * number.
 */
package com.solnotor.health_dart

enum class AuthorizationStatus(val raw: Int) {
    GRANTED(0),
    DENIED(1),
    NOT_DETERMINED(2),
    ;

    companion object {
        fun fromRaw(raw: Int): AuthorizationStatus? = values().find { it.raw == raw }
    }
}

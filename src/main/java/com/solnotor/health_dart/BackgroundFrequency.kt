/*
 * Lists background frequency choices sent by raw value; unknown raw values map to null.
 */
package com.solnotor.health_dart

enum class BackgroundFrequency(val raw: Int) {
    IMMEDIATE(0),
    HOURLY(1),
    NONE(2),
    ;

    companion object {
        fun fromRaw(raw: Int): BackgroundFrequency? = values().find { it.raw == raw }
    }
}

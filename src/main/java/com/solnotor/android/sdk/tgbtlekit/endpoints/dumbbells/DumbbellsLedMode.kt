package com.solnotor.android.sdk.tgbtlekit.endpoints.dumbbells

/** LED behavior options for the dumbbells. */
enum class DumbbellsLedMode(val rawValue: Byte) {
    /**
     * rawValue holds each mode's byte; here it equals the ordinal.
     */
    off(0),
    blink(1),
    fade(2)
}

package com.solnotor.android.sdk.tgbtlekit.endpoints.dumbbells

/** LED color options for the dumbbells. */
enum class DumbbellsLedColor(val rawValue: Byte) {
    /**
     * rawValue, not ordinal, carries the byte value of each color.
     */
    white(0),
    amber(1)
}

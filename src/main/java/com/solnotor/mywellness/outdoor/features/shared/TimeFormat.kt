package com.solnotor.mywellness.outdoor.features.shared

object TimeFormat {
    /** Two digits at least: 5 gives "05". */
    fun pad(value: Long) = value.toString().padStart(2, '0')
}

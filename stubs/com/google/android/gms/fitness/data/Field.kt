// Stand-in for Google Fit (com.google.android.gms.fitness, not served here).
package com.google.android.gms.fitness.data

class Field private constructor(val name: String) {
    override fun toString() = name

    companion object {
        @JvmField
        val FIELD_STEPS = Field("steps")
    }
}

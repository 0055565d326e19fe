package com.solnotor.android.sdk.tgbtlekit.endpoints.bodycomposition.models

/**
 * Biological sex used in body composition data.
 */
enum class BiologicalSex {
    male,
    female;

    /**
     * Empty companion lets extensions be called as BiologicalSex.something.
     */
    companion object
}

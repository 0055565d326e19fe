/*
 * Turns a raw height-resolution code into a constant; codes 1 to 3 give a resolution, any other
 * gives notSpecified.
 */
package com.solnotor.android.sdk.tgbtlekit.endpoints.bodycomposition.models

/**
 * Resolution of the measured height field.
 */
enum class HeightResolution {
    notSpecified,
    res_0_01_m,
    res_0_005_m,
    res_0_001_m;

    companion object {
        /**
         * Codes equal ordinals: 2 gives res_0_005_m, while 0 or 4 give notSpecified.
         */
        fun fromRawValue(rawValue: Int): HeightResolution =
            when (rawValue) {
                1 -> res_0_01_m
                2 -> res_0_005_m
                3 -> res_0_001_m
                else -> notSpecified
            }
    }
}

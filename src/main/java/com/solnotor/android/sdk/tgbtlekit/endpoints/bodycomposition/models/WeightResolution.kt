/*
 * Turns a raw weight-resolution code into a constant; codes 1 to 7 select steps from 0.5 kg down
 * to 0.005 kg, and any other code falls back to notSpecified.
 */
package com.solnotor.android.sdk.tgbtlekit.endpoints.bodycomposition.models

/**
 * Resolution of the measured weight field.
 */
enum class WeightResolution {
    notSpecified,
    res_0_5_kg,
    res_0_2_kg,
    res_0_1_kg,
    res_0_05_kg,
    res_0_02_kg,
    res_0_01_kg,
    res_0_005_kg;

    companion object {
        /**
         * Codes equal ordinals: 4 gives res_0_05_kg, while 0 or 8 give notSpecified.
         */
        fun fromRawValue(rawValue: Int): WeightResolution =
            when (rawValue) {
                1 -> res_0_5_kg
                2 -> res_0_2_kg
                3 -> res_0_1_kg
                4 -> res_0_05_kg
                5 -> res_0_02_kg
                6 -> res_0_01_kg
                7 -> res_0_005_kg
                else -> notSpecified
            }
    }
}

/*
 * Gives each Body Composition feature its own bit of an Int, bits 0 through 10, so several
 * features can be OR-ed into one mask.
 */
package com.solnotor.android.sdk.tgbtlekit.endpoints.bodycomposition.models

/**
 * Bit flags describing supported Body Composition characteristic features.
 */
enum class BodyCompositionFeature(val rawValue: Int) {
    timestamp(1 shl 0),
    multipleUser(1 shl 1),
    basalMetabolism(1 shl 2),
    musclePercentage(1 shl 3),
    muscleMass(1 shl 4),
    fatFreeMass(1 shl 5),
    softLeanMass(1 shl 6),
    bodyWaterMass(1 shl 7),
    impedence(1 shl 8),
    weight(1 shl 9),
    /**
     * 1 shl 10 is 1024, the highest bit used here.
     */
    height(1 shl 10)
}

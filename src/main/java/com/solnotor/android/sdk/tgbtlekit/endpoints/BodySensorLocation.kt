package com.solnotor.android.sdk.tgbtlekit.endpoints

/**
 * Represents the physical location of a sensor on the body.
 */
enum class BodySensorLocation {
    /**
     * Entry names are the JSON form, so renaming one changes output.
     */
    other,
    chest,
    wrist,
    finger,
    hand,
    earLobe,
    foot;

    /** Returns JSON representation (uses the enum name as string). */
    fun toJson(): String = name

    companion object
}

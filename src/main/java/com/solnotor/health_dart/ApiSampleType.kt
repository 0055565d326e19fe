/*
 * Lists the sample kinds exchanged through ApiMessageCodec, which writes each one as its raw
 * integer under tag 129.
 */
package com.solnotor.health_dart

enum class ApiSampleType(val raw: Int) {
    ACTIVE_CALORIES_BURNED(0),
    BASAL_CALORIES_BURNED(1),
    TOTAL_CALORIES_BURNED(2),
    BLOOD_GLUCOSE(3),
    BLOOD_PRESSURE_DIASTOLIC(4),
    BLOOD_PRESSURE_SYSTOLIC(5),
    BMI(6),
    BODY_FAT_PERC(7),
    BODY_WATER_MASS(8),
    BONE_MASS(9),
    DATE_OF_BIRTH(10),
    DISTANCE(11),
    DISTANCE_WALKING_RUNNING(12),
    ELEVATION_GAINED(13),
    FLIGHTS_CLIMBED(14),
    GENDER(15),
    HEART_RATE(16),
    HEART_RATE_VARIABILITY(17),
    HEIGHT(18),
    LEAN_BODY_MASS(19),
    OXYGEN_SATURATION(20),
    POWER(21),
    RESPIRATORY_RATE(22),
    RESTING_HEART_RATE(23),
    STEPS(24),
    SWIMMING_STROKE(25),
    VO2MAX(26),
    WAIST_CIRCUMFERENCE(27),
    WEIGHT(28),
    WORKOUT(29),
    WORKOUT_ROUTE(30),
    ;

    companion object {
        /**
         * Matches on raw rather than ordinal by scanning values(). For example, fromRaw(24) gives
         * STEPS, while fromRaw(31) gives null, and the codec passes that null on.
         */
        fun fromRaw(raw: Int): ApiSampleType? = values().find { it.raw == raw }
    }
}

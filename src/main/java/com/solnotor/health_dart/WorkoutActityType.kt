/*
 * Lists workout activity kinds, each tied to a raw integer from 0 to 28 that ApiMessageCodec
 * writes under tag 131.
 */
package com.solnotor.health_dart

enum class WorkoutActityType(val raw: Int) {
    BASKETBALL(0),
    CROSS_COUNTRY_SKIING(1),
    DOWNHILL_SKIING(2),
    ELLIPTICAL(3),
    FUNCTIONAL_STRENGTH_TRAINING(4),
    GOLF(5),
    GYMNASTICS(6),
    HANDBALL(7),
    HIIT_AND_CARDIO(8),
    HIKING(9),
    INDOOR_CYCLING(10),
    INDOOR_ROWING(11),
    INDOOR_RUNNING(12),
    JUMP_ROPE(13),
    OUTDOOR_CYCLING(14),
    OUTDOOR_ROWING(15),
    OUTDOOR_RUNNING(16),
    PILATES(17),
    STAIR_CLIMBING(18),
    STRETCHING(19),
    SWIM_BIKE_RUN(20),
    SWIMMING(21),
    TENNIS(22),
    TRADITIONAL_STRENGTH_TRAINING(23),
    TRANSITION(24),
    WALKING(25),
    WATER_AEROBICS(26),
    WHEELCHAIR(27),
    YOGA(28),
    ;

    companion object {
        /**
         * Searches linearly by raw value. fromRaw(9) yields HIKING, while 29 or any negative
         * number yields null rather than throwing.
         */
        fun fromRaw(raw: Int): WorkoutActityType? = values().find { it.raw == raw }
    }
}

package com.solnotor.android.sdk.tgbtlekit.endpoints.fitnessMachine

import ble.peripheral.bitsOfBytes

/**
 * Enum class for the types of fitness machines supported.
 */
enum class FitnessMachineType {
    /**
     * Treadmill (fitness equipment)
     */
    treadmill,
    /**
     * Cross trainer (fitness equipment)
     */
    crossTrainer,
    /**
     * Step climber (fitness equipment)
     */
    stepClimber,
    /**
     * Stair climber (fitness equipment)
     */
    stairClimber,
    /**
     * Rower (fitness equipment)
     */
    rower,
    /**
     * Indoor bike (fitness equipment)
     */
    indoorBike,
    /**
     * Unknown
     */
    undefined;

    /**
     * The type is read from the bit list of the characteristic value, which must hold at least 3
     * bytes.
     */
    companion object {

        /**
         * Method to get the fitness machine type from the characteristic value.
         *
         * @param data: The characteristic value for the fitness machine type.
         * @return: The fitness machine type.
         */
        fun fromBytes(data: ByteArray): FitnessMachineType {
            // Fewer than 3 bytes gives undefined rather than an index error.
            if (data.size < 3) return undefined
            val flags = data.toList().bitsOfBytes().map{ it.toInt() != 0 }
            // Only list positions 8 to 13 are checked, in this order. The first set flag wins, so
            // a value with flags 8 and 13 both set gives treadmill.
            return when {
                flags[8] -> treadmill
                flags[9] -> crossTrainer
                flags[10] -> stepClimber
                flags[11] -> stairClimber
                flags[12] -> rower
                flags[13] -> indoorBike
                else -> undefined
            }
        }
    }

}

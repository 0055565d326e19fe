/*
 * Builds the UUIDs of the fitness machine service and its characteristics. The standard ones come
 * from sig(), which puts a 16-bit number into the Bluetooth base UUID, while the two vendor ones
 * are fixed strings. Each call builds a new UUID object, so compare them with equals.
 */
package solnotor.fitness.endpoint

import java.util.UUID

/** Fitness Machine Service (FTMS) UUIDs, from the Bluetooth SIG's assigned numbers. */
object FitnessUuids {
    /**
     * %04x writes the number as four lowercase hex digits in the first group, so 0x1826 gives
     * 00001826-0000-1000-8000-00805f9b34fb.
     */
    private fun sig(short: Int): UUID = UUID.fromString("0000%04x-0000-1000-8000-00805f9b34fb".format(short))

    fun serviceUuid() = sig(0x1826)

    object Characteristics {
        fun machineFeature() = sig(0x2ACC)
        fun treadmillData() = sig(0x2ACD)
        fun crossTrainerData() = sig(0x2ACE)
        fun stepClimberData() = sig(0x2ACF)
        fun stairClimberData() = sig(0x2AD0)
        fun rowerDataUuid() = sig(0x2AD1)
        fun indoorBikeDataUuid() = sig(0x2AD2)
        fun trainingStatusUuid() = sig(0x2AD3)
        fun supportedSpeedRangeUuid() = sig(0x2AD4)
        fun supportedInclinationRangeUuid() = sig(0x2AD5)
        fun supportedResistanceRangeUuid() = sig(0x2AD6)
        fun supportedHeartRateRangeUuid() = sig(0x2AD7)
        fun supportedPowerRangeUuid() = sig(0x2AD8)
        fun controlPoint() = sig(0x2AD9)
        fun machineStatus() = sig(0x2ADA)

        /** The vendor's direct level writes (one byte, no response), beside its service UUIDs. */
        fun resistance(): UUID = UUID.fromString("d5cf9bb8-4353-495e-ad29-22dd56b2f130")
        fun inclination(): UUID = UUID.fromString("d5cf9bb8-4354-495e-ad29-22dd56b2f130")
    }
}

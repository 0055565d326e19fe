/*
 * Encodes fitness machine control point commands as byte arrays. Each case maps to a one-byte
 * opcode, followed by its parameter in low-byte-first order when it has one. toBytes picks the
 * opcode and scale for each case and hands integer parameters to the 16- and 24-bit helpers.
 * Custom skips all of this and supplies its own bytes.
 */
package app.fitness.bluetooth

sealed class FitnessMachineControlCommand {

    // Control Commands
    object RequestControl : FitnessMachineControlCommand()
    object Reset : FitnessMachineControlCommand()

    // Target Setting Commands
    data class SetTargetSpeed(val speed: Double) : FitnessMachineControlCommand()
    /**
     * Inclination is scaled by 10 and may be negative, so -2.5 becomes -25 and is sent as 0x03,
     * 0xE7, 0xFF.
     */
    data class SetTargetInclination(val inclination: Double) : FitnessMachineControlCommand()
    /**
     * Resistance is scaled by 10 and written as one byte, so toByte keeps only the low 8 bits.
     */
    data class SetTargetResistance(val resistance: Double) : FitnessMachineControlCommand()
    data class SetTargetPower(val power: Int) : FitnessMachineControlCommand()
    data class SetTargetHeartRate(val heartRate: Int) : FitnessMachineControlCommand()

    // Activity Commands
    object StartOrResume : FitnessMachineControlCommand()
    object StopCommand : FitnessMachineControlCommand()
    object PauseCommand : FitnessMachineControlCommand()

    // Target Metrics Commands
    data class SetTargetExpendedEnergy(val energy: Int) : FitnessMachineControlCommand()
    data class SetTargetStepNumber(val stepNumber: Int) : FitnessMachineControlCommand()
    data class SetTargetStrideNumber(val strideNumber: Int) : FitnessMachineControlCommand()
    /**
     * Distance is the one parameter encoded in three bytes.
     */
    data class SetTargetDistance(val distance: Int) : FitnessMachineControlCommand()
    data class SetTargetDuration(val duration: Int) : FitnessMachineControlCommand()
    /**
     * Cadence is doubled, so 80.0 becomes 160 and is sent as 0x14, 0xA0, 0x00.
     */
    data class SetTargetCadence(val cadence: Double) : FitnessMachineControlCommand()

    // Reserved opcode
    object ReservedOpcode : FitnessMachineControlCommand()

    // Custom command
    data class Custom(val data: ByteArray) : FitnessMachineControlCommand()

    /**
     * toInt drops the fraction rather than rounding, so digits finer than each scale are cut off.
     */
    fun toBytes(): ByteArray {
        return when (this) {
            RequestControl -> byteArrayOf(0x00)
            Reset -> byteArrayOf(0x01)
            is SetTargetSpeed -> byteArrayOf(0x02) + uint16ToBytes((speed * 100).toInt()) // 0.01 resolution
            is SetTargetInclination -> byteArrayOf(0x03) + int16ToBytes((inclination * 10).toInt()) // 0.1 resolution
            is SetTargetResistance -> byteArrayOf(0x04, (resistance * 10).toInt().toByte()) // 0.1 resolution, single byte
            is SetTargetPower -> byteArrayOf(0x05) + int16ToBytes(power) // sint16
            is SetTargetHeartRate -> byteArrayOf(0x06, heartRate.toByte()) // uint8
            StartOrResume -> byteArrayOf(0x07)
            // Stop and Pause share opcode 0x08 and differ only in the parameter byte.
            StopCommand -> byteArrayOf(0x08, 0x01) // Stop
            PauseCommand -> byteArrayOf(0x08, 0x02) // Pause
            is SetTargetExpendedEnergy -> byteArrayOf(0x09) + uint16ToBytes(energy)
            is SetTargetStepNumber -> byteArrayOf(0x0A) + uint16ToBytes(stepNumber)
            is SetTargetStrideNumber -> byteArrayOf(0x0B) + uint16ToBytes(strideNumber)
            is SetTargetDistance -> byteArrayOf(0x0C) + uint24ToBytes(distance)
            is SetTargetDuration -> byteArrayOf(0x0D) + uint16ToBytes(duration)
            is SetTargetCadence -> byteArrayOf(0x14) + uint16ToBytes((cadence * 2).toInt())
            ReservedOpcode -> byteArrayOf(0x30)
            is Custom -> data
        }
    }

    fun uint16ToBytes(value: Int): ByteArray {
        // Writes the low byte first and drops bits above 16; for example, 300 gives 0x2C, 0x01.
        return byteArrayOf((value and 0xFF).toByte(), ((value shr 8) and 0xFF).toByte())
    }

    fun uint24ToBytes(value: Int): ByteArray {
        // For example, 70000 (0x011170) gives 0x70, 0x11, 0x01.
        return byteArrayOf(
                (value and 0xFF).toByte(),
                ((value shr 8) and 0xFF).toByte(),
                ((value shr 16) and 0xFF).toByte()
        )
    }

    fun int16ToBytes(value: Int): ByteArray {
        // Negative values come out in two's complement, so -25 gives 0xE7, 0xFF.
        return byteArrayOf((value and 0xFF).toByte(), ((value shr 8) and 0xFF).toByte())
    }
}

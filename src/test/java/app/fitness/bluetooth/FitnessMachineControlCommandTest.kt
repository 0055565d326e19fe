package app.fitness.bluetooth

import org.junit.Assert.assertArrayEquals
import org.junit.Test

/** Control Point bytes as the Bluetooth FTMS specification lays them out, written by hand. */
class FitnessMachineControlCommandTest {
    private fun bytes(vararg values: Int) = values.map { it.toByte() }.toByteArray()

    @Test
    fun encodesTargetsLowByteFirstAtTheirResolution() {
        // Speed in 0.01 km/h: 12.34 -> 1234 = 0x04D2.
        assertArrayEquals(bytes(0x02, 0xD2, 0x04), FitnessMachineControlCommand.SetTargetSpeed(12.34).toBytes())
        // Inclination in 0.1 %, signed: -1.5 -> -15 = 0xFFF1.
        assertArrayEquals(bytes(0x03, 0xF1, 0xFF), FitnessMachineControlCommand.SetTargetInclination(-1.5).toBytes())
        // Distance is a uint24 in metres: 100000 = 0x0186A0.
        assertArrayEquals(bytes(0x0C, 0xA0, 0x86, 0x01), FitnessMachineControlCommand.SetTargetDistance(100000).toBytes())
        // Cadence in 0.5 per minute: 90.5 -> 181.
        assertArrayEquals(bytes(0x14, 181, 0x00), FitnessMachineControlCommand.SetTargetCadence(90.5).toBytes())
    }

    @Test
    fun stopAndPauseShareTheOpcodeAndCustomDataIsSentRaw() {
        assertArrayEquals(bytes(0x08, 0x01), FitnessMachineControlCommand.StopCommand.toBytes())
        assertArrayEquals(bytes(0x08, 0x02), FitnessMachineControlCommand.PauseCommand.toBytes())
        assertArrayEquals(bytes(0x07), FitnessMachineControlCommand.StartOrResume.toBytes())
        assertArrayEquals(bytes(0x42, 0x01), FitnessMachineControlCommand.Custom(bytes(0x42, 0x01)).toBytes())
    }
}

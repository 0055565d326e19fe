/*
 * Checks the shared byte-decoding helpers without Android: the seven-byte date-time field, hex
 * strings, raw body heights and fitness-machine feature bits.
 */
package ble.peripheral

import bodycomposition.BodyCompositionMath
import com.solnotor.android.sdk.tgbtlekit.endpoints.fitnessMachine.parsers.FitnessMachineFeature.MachineFeature
import com.solnotor.android.sdk.tgbtlekit.endpoints.fitnessMachine.parsers.FitnessMachineFeatureParser
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Calendar
import java.util.EnumSet
import org.junit.Assert.assertEquals
import org.junit.Test

/** The decoding rules the Bluetooth parsers share, against the Bluetooth specifications. */
class ByteRulesTest {
    @Test
    fun dateTimeMonthsCountFromOne() {
        // Year 2024 (0x07E8), March, 15th, 10:20:30.
        val bytes = ByteBuffer.wrap(byteArrayOf(0xE8.toByte(), 0x07, 3, 15, 10, 20, 30)).order(ByteOrder.LITTLE_ENDIAN)
        // readDate takes the year as a little-endian 16-bit value, 0x07E8 = 2024. It shifts the
        // month byte 3 down to Calendar.MARCH, whose value is 2.
        val date = Calendar.getInstance().apply { time = bytes.readDate(0) }

        assertEquals(listOf(2024, Calendar.MARCH, 15, 10, 20, 30), listOf(Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND).map { date.get(it) })
    }

    @Test
    fun hexStringsGiveOneByteForEachPairOfDigits() {
        assertEquals(listOf(0x0a, 0x1f, 0x2b), "0a 1f 2b".hexToBytes()!!.map { it.toInt() })
        // With an odd number of digits, the last digit becomes a byte of its own: "c" gives 0x0c.
        assertEquals(listOf(0xab, 0x0c), "abc".hexToBytes()!!.map { it.toInt() and 0xFF })
    }

    @Test
    fun imperialHeightInTenthsOfAnInchBecomesMetres() {
        // 700 tenths of an inch is 70 inches, and 70 × 0.0254 = 1.778 m. With the flag true, 1750
        // gives 1.75.
        assertEquals(1.778, BodyCompositionMath.rawToLength(700, false), 1e-9)
        assertEquals(1.75, BodyCompositionMath.rawToLength(1750, true), 1e-9)
    }

    @Test
    fun featureBitsBeyondTheKnownOnesAreSkipped() {
        // Bit 0 maps to AverageSpeed. Bit 31 has no enum entry and is dropped without error.
        assertEquals(EnumSet.of(MachineFeature.AverageSpeed), FitnessMachineFeatureParser().toEnumSet(0x80000001.toInt(), MachineFeature::class.java))
    }
}

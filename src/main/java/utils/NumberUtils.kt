package utils

import java.math.BigDecimal
import java.text.DecimalFormat

object NumberUtils {
    /** The number without its last digit: 123 gives 12. */
    fun dropLastDigit(value: Int) = value / 10

    /** The digits after the point as a number: 12.25 gives 25. */
    fun decimalPart(value: Double) = BigDecimal.valueOf(value).stripTrailingZeros().toPlainString().substringAfter('.', "0").toInt()

    fun digitCount(value: Int) = Math.abs(value).toString().length

    fun wholeDigitCount(value: Double) = digitCount(value.toInt())

    /** Up to two decimals, none when whole: 5.0 gives "5", 2.5 gives "2.5". */
    fun format(value: Double): String = DecimalFormat("0.##").format(value)
}

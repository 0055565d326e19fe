/*
 * Lower-bounds a Double: clampMin(-2.0, 0.0) gives 0.0, and clampMin(5.0, 0.0) gives 5.0.
 */
package lifestyle

object MathUtil {
    fun clampMin(value: Double, min: Double): Double = maxOf(value, min)
}

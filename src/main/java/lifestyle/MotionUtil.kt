/*
 * Estimates steps from a walked distance, rounding to the nearest step: 78 m gives 100 steps.
 */
package lifestyle

import kotlin.math.roundToInt

object MotionUtil {
    /** Average walking step length. */
    private const val STEP_LENGTH_M = 0.78f

    fun stepsFromDistance(distance: Float): Int = (distance / STEP_LENGTH_M).roundToInt()
}

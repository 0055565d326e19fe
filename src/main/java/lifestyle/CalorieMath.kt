package lifestyle

/**
 * Walking energy: the ACSM walking equation gives oxygen uptake from speed, and one MET is
 * 3.5 ml O2 per kg per minute burning about 1 kcal per kg per hour.
 */
object CalorieMath {
    /** The weight the step reads assume: the providers give none. */
    private const val REFERENCE_WEIGHT_KG = 70.0

    /** MET of walking at speed m/s: (0.1 * m/min + 3.5) / 3.5. */
    fun metFromSpeed(speed: Number): Double = (0.1 * speed.toDouble() * 60 + 3.5) / 3.5

    fun kcalPerHour(met: Double): Double = met * REFERENCE_WEIGHT_KG

    fun kcalForDuration(kcalPerHour: Double, seconds: Int): Double = kcalPerHour * seconds / 3600
}

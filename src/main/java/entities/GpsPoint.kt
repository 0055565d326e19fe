package entities

/** A location fix as tracked: the activity's distance (m), active time (ms) and calories at it. */
class GpsPoint(private val distance: Double, private val elapsedTime: Long, private val calories: Double) {
    fun distance() = distance
    fun elapsedTime() = elapsedTime
    fun calories() = calories
}

package com.solnotor.mywellness.outdoor.core.data.local.model

/**
 * The state and totals of an outdoor activity: distance in metres, average speed in m/s, duration
 * in ms without the paused time, elevation gain in metres. name is the address of the attached
 * heart-rate device, or empty.
 */
data class ActivitySummary(
    private val status: GpsActivityStatus,
    private val activityType: GpsActivityType,
    private val name: String = "",
    private val distance: Double = 0.0,
    private val duration: Long = 0,
    private val elevationGain: Double = 0.0,
    private val calories: Double = 0.0,
    private val moves: Double = 0.0,
) {
    fun status() = status
    fun activityType() = activityType
    fun name() = name
    fun distance() = distance
    fun duration() = duration
    fun elevationGain() = elevationGain
    fun calories() = calories
    fun moves() = moves
    fun speed() = if (duration > 0) distance / (duration / 1000.0) else 0.0
}

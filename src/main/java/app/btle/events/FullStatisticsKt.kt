package app.btle.events

import com.solnotor.android.sdk.tgbtlekit.endpoints.dumbbells.DumbbellsEndpoint
import dumbbells.IdleTimes
import dumbbells.ImpactCounters
import dumbbells.RepCounters
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.time.Duration.Companion.seconds

/**
 * Retrieves all statistics from the dumbbells.
 *
 * This method requests all statistics from the dumbbells and passes them to [completion] as a map.
 * On timeout [completion] is called with null before the collected map is passed.
 */
fun DumbbellsEndpoint.getFullStatistics(completion: (Map<String, Any>?) -> Unit) {
    val allCounters = mutableMapOf<String, Any>()

    try {
        // Blocks the calling thread until all three children finish or the 4-second timeout
        // cancels them, so the three requests run concurrently within one scope.
        runBlocking {
            withTimeout(4.seconds) {
                launch {
                    // All three callbacks write into the same allCounters map, each group using
                    // its own distinct keys.
                    this@getFullStatistics.getImpactCounters { impactCounters: ImpactCounters? ->
                        allCounters.putImpactCounters(impactCounters)
                    }
                }
                launch {
                    this@getFullStatistics.getIdleTimes { idleTimes: IdleTimes? ->
                        allCounters.putIdleTimes(idleTimes)
                    }
                }
                launch {
                    this@getFullStatistics.getRepCounters { repCounters: RepCounters? ->
                        allCounters.putRepCounters(repCounters)
                    }
                }
            }
        }
    } catch (e: TimeoutCancellationException) {
        completion(null)
    }
    // A group whose callback delivered null or never ran before return has no keys here, so
    // consumers must treat every key as optional.
    completion(allCounters)
}

/**
 * A null group adds nothing, and a repeated call overwrites the same keys.
 */
private fun MutableMap<String, Any>.putImpactCounters(impactCounters: ImpactCounters?) {
    impactCounters?.let {
        this["ImpactCounter"] = it.impactCounter
        this["FailedWeightCounter"] = it.failedWeightCounter
        this["FailedCalibrationCounter"] = it.failedCalibrationCounter
    }
}

private fun MutableMap<String, Any>.putIdleTimes(idleTimes: IdleTimes?) {
    idleTimes?.let {
        this["IdleTimeConnected"] = it.idleTimeConnected
        this["IdleTimeNotConnected"] = it.idleTimeNotConnected
        this["WorkoutTimeConnected"] = it.workoutTimeConnected
        this["WorkoutTimeNotConnected"] = it.workoutTimeNotConnected
    }
}

private fun MutableMap<String, Any>.putRepCounters(repCounters: RepCounters?) {
    repCounters?.let {
        this["RepsCounter"] = it.repsCounter
        this["CalibrationCounter"] = it.calibrationCounter
        this["WeightSelectionCounter"] = it.weightSelectionCounter
    }
}

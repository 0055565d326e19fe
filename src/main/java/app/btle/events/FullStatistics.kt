package app.btle.events

import com.solnotor.android.sdk.tgbtlekit.endpoints.dumbbells.DumbbellsEndpoint
import com.solnotor.android.sdk.tgbtlekit.endpoints.dumbbells.ErrorLogData
import com.solnotor.android.sdk.tgbtlekit.endpoints.dumbbells.TimingStatisticsData
import com.solnotor.android.sdk.tgbtlekit.endpoints.dumbbells.UsageStatisticsData
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Retrieves all statistics from the dumbbells.
 *
 * This method requests all statistics from the dumbbells and passes them to [completion] as a map,
 * once: when all three have answered, or with null when they have not within 4 seconds.
 */
fun DumbbellsEndpoint.getFullStatistics(completion: (Map<String, Any>?) -> Unit) {
    val allCounters = ConcurrentHashMap<String, Any>()
    val answered = CountDownLatch(3)

    // The three requests are queued together; each callback writes its own distinct keys.
    usageStatistics { usage -> allCounters.putUsage(usage); answered.countDown() }
    timingStatistics { timing -> allCounters.putTiming(timing); answered.countDown() }
    errorLog { errors -> allCounters.putErrorLog(errors); answered.countDown() }

    // The wait runs on its own thread, so the caller's thread is not blocked. A group whose
    // callback delivered null has no keys, so consumers must treat every key as optional.
    Thread { completion(if (answered.await(4, TimeUnit.SECONDS)) allCounters.toMap() else null) }.start()
}

/**
 * A null group adds nothing, and a repeated call overwrites the same keys.
 */
private fun MutableMap<String, Any>.putUsage(usage: UsageStatisticsData?) {
    usage?.let {
        this["MovementsTime"] = it.movementsTime
        this["ActiveTime"] = it.activeTime
        this["ExercisingTime"] = it.exercisingTime
    }
}

private fun MutableMap<String, Any>.putTiming(timing: TimingStatisticsData?) {
    timing?.let {
        this["RepsCounter"] = it.reps
        this["ConcentricTime"] = it.concentric
        this["ExcentricTime"] = it.excentric
    }
}

private fun MutableMap<String, Any>.putErrorLog(errors: ErrorLogData?) {
    errors?.let {
        this["I2cErrorsCounter"] = it.i2cErrorsCount
        this["DryErrorsCounter"] = it.dryErrorsCount
        this["BeltRequestsCounter"] = it.beltRequests
    }
}

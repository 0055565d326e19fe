/*
 * A Robolectric shadow for HealthConnectManager on API 34 and up, answering readRecords and
 * aggregate from an in-memory list. install clears the list and registers a default binder under
 * the healthconnect service name. Tests then add records to records directly. Each call filters by
 * type and time window and posts its result through the caller's executor. The list lives in the
 * companion, so every instance shares it, and each access synchronizes on it.
 */
package testing

import android.health.connect.AggregateRecordsRequest
import android.health.connect.AggregateRecordsResponse
import android.health.connect.AggregateResult
import android.health.connect.HealthConnectException
import android.health.connect.HealthConnectManager
import android.health.connect.ReadRecordsRequest
import android.health.connect.ReadRecordsRequestUsingFilters
import android.health.connect.ReadRecordsResponse
import android.health.connect.TimeInstantRangeFilter
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.datatypes.InstantRecord
import android.health.connect.datatypes.IntervalRecord
import android.health.connect.datatypes.Record
import android.health.connect.datatypes.StepsRecord
import android.os.OutcomeReceiver
import java.time.Instant
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowServiceManager

/**
 * Stands in for the platform's Health Connect service, which the Robolectric device lacks: it
 * holds the records a test puts in and answers reads from them.
 */
@Implements(HealthConnectManager::class, minSdk = 34)
class ShadowHealthConnectManager {
    @Implementation
    fun <T : Record> readRecords(request: ReadRecordsRequest<T>, executor: Executor, receiver: OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException>) {
        // Only filter-based requests are handled; an id-based request fails this cast with
        // ClassCastException.
        val filters = request as ReadRecordsRequestUsingFilters<T>
        // A range filter that is not instant-based is read as no range at all. Both ends are
        // inclusive, so a record at exactly endTime is returned.
        val range = filters.timeRangeFilter as? TimeInstantRangeFilter
        val found = synchronized(records) {
            records.filter { filters.recordType.isInstance(it) && it.time() in (range?.startTime ?: Instant.MIN)..(range?.endTime ?: Instant.MAX) }
        }.sortedBy { it.time() }.let { if (filters.isAscending) it else it.reversed() }
        @Suppress("UNCHECKED_CAST")
        executor.execute { receiver.onResult(ReadRecordsResponse(found as List<T>, -1)) }
    }

    /** Sums the step counts in the window; other aggregations come back absent. */
    @Implementation
    fun <T> aggregate(request: AggregateRecordsRequest<T>, executor: Executor, receiver: OutcomeReceiver<AggregateRecordsResponse<T>, HealthConnectException>) {
        // Unlike readRecords, a range that is not instant-based throws ClassCastException here.
        val range = request.timeRangeFilter as TimeInstantRangeFilter
        val steps = synchronized(records) {
            // A record counts only when it lies wholly inside the window, ends included. For a
            // 10:00–11:00 window, 10:00–10:30 counts but 10:45–11:15 does not.
            records.filterIsInstance<StepsRecord>().filter { it.startTime >= range.startTime && it.endTime <= range.endTime }
        }
        // Data origins are the distinct package names of the counted records; with no records the
        // total is 0 and the list is empty.
        val total = AggregateResult(steps.sumOf { it.count }).setDataOrigins(steps.map { it.metadata.dataOrigin.packageName }.distinct())
        // Only STEPS_COUNT_TOTAL gets an entry, so any other aggregation type has no result in the
        // response.
        val results = request.aggregationTypes.filter { it == StepsRecord.STEPS_COUNT_TOTAL }
            .associate { it.aggregationTypeIdentifier to total as AggregateResult<*> }
        executor.execute { receiver.onResult(AggregateRecordsResponse(results)) }
    }

    companion object {
        /**
         * Tests add records here directly; they should synchronize on the list as the reads do.
         */
        val records = mutableListOf<Record>()

        /**
         * Records that are neither interval nor instant records sort and filter at the epoch.
         */
        private fun Record.time(): Instant = when (this) {
            is IntervalRecord -> startTime
            is InstantRecord -> time
            else -> Instant.EPOCH
        }

        /** Publishes the service, so that the platform hands out a HealthConnectManager. */
        fun install() {
            // Clearing here drops records left by a previous test, since the list outlives each
            // manager.
            synchronized(records) { records.clear() }
            ShadowServiceManager.addBinderService("healthconnect", IHealthConnectService::class.java, IHealthConnectService.Default())
        }
    }
}

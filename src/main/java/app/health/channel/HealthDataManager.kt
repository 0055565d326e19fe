package app.health.channel

import android.content.Context
import androidx.health.connect.client.aggregate.AggregateMetric
import client.HealthStoreClient
import filters.TimeWindow
import java.time.Instant
import records.HealthRecord
import reflect.TypedClassRef
import requests.AggregateQuery
import requests.RecordsQuery

class HealthDataManager {

    /**
     * Reads the records of the given types, filters them by time unless [isAggregate] is set,
     * sorts them by time and applies the optional [limit].
     */
    suspend fun executeQuery(
        context: Context,
        targetTypes: Set<TypedClassRef<out HealthRecord>>,
        startMillis: Long?,
        endMillis: Long?,
        limit: Long?,
        isAggregate: Boolean,
        shouldSort: Boolean
    ): List<HealthRecord> {
        // Without bounds, the range runs from the Unix epoch to the current instant.
        val start = startMillis?.let { Instant.ofEpochMilli(it) } ?: Instant.EPOCH
        val end = endMillis?.let { Instant.ofEpochMilli(it) } ?: Instant.now()
        val connectService = HealthStoreClient.create(context)

        // Only aggregate requests filter by start on the store side; other requests fetch
        // everything before end and check start at the filter below.
        val timeRangeFilter = if (isAggregate) {
            TimeWindow.between(start, end)
        } else {
            TimeWindow.before(end)
        }

        // A failed read for one type adds no records for that type and does not stop the other
        // types.
        val allResults = targetTypes.fold(emptyList<HealthRecord>()) { acc, reflectClass ->
            val recordsForType = try {
                val request = RecordsQuery(reflectClass, timeRangeFilter)
                connectService.readRecords(request).records
            } catch (e: Exception) {
                emptyList()
            }

            acc + recordsForType
        }

        val filteredResults = if (!isAggregate) {
            allResults.filter { record ->
                val recordTime = getRecordTime(record)
                // Both bounds are inclusive, and records without a time are dropped.
                recordTime?.let {
                    (it.isBefore(end) || it == end) && (it.isAfter(start) || it == start)
                } ?: false
            }
        } else {
            allResults
        }

        // The results are always sorted: newest first when shouldSort is set, otherwise oldest
        // first.
        val sortedResults = if (shouldSort) {
            filteredResults.sortedWith(TimeDescendingComparator())
        } else {
            filteredResults.sortedWith(TimeAscendingComparator())
        }

        val finalResults = if (limit != null) {
            // A negative limit makes take throw IllegalArgumentException.
            sortedResults.take(limit.toInt())
        } else {
            sortedResults
        }

        return finalResults
    }

    suspend fun aggregate(
        context: Context,
        targetTypes: Set<AggregateMetric<*>>,
        startMillis: Long,
        endMillis: Long,
    ): androidx.health.connect.client.aggregate.a_2 {
        val connectService = HealthStoreClient.create(context)

        val timeRangeFilter = TimeWindow.between(
            Instant.ofEpochMilli(startMillis),
            Instant.ofEpochMilli(endMillis)
        )

        val request = AggregateQuery(targetTypes, timeRangeFilter)

        // Failures propagate to the caller, unlike the per-type reads in executeQuery.
        val result = connectService.aggregate(request)

        return result
    }

    private class TimeAscendingComparator : Comparator<HealthRecord> {
        override fun compare(o1: HealthRecord, o2: HealthRecord): Int {
            val t1 = getRecordTime(o1)
            val t2 = getRecordTime(o2)
            // compareValues orders a null time before any non-null time.
            return compareValues(t1, t2)
        }
    }

    private class TimeDescendingComparator : Comparator<HealthRecord> {
        override fun compare(o1: HealthRecord, o2: HealthRecord): Int {
            val t1 = getRecordTime(o1)
            val t2 = getRecordTime(o2)
            return compareValues(t2, t1)
        }
    }

}

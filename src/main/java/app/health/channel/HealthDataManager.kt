/*
 * Reads Health Connect records and aggregates through HealthConnectClient. executeQuery reads each
 * requested record type and drops records by manual or automatic origin. It then trims them to a
 * time window, orders them by record time and optionally caps the count. aggregate passes the
 * metrics and a between-range straight to the client. Two private comparators order records by
 * getRecordTime, ascending or descending. Each call gets the client from the given Context, and no
 * state is kept between calls.
 */
package app.health.channel

import android.content.Context
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Instant
import kotlin.reflect.KClass

class HealthDataManager {

    /**
     * Reads the records of the given types, keeps the manual and the automatic ones as
     * [includeManual] and [includeAutomatic] say, filters them by time unless [isAggregate] is set,
     * sorts them by time and applies the optional [limit].
     */
    suspend fun executeQuery(
        context: Context,
        targetTypes: Set<KClass<out Record>>,
        startMillis: Long?,
        endMillis: Long?,
        limit: Long?,
        includeManual: Boolean,
        includeAutomatic: Boolean,
        isAggregate: Boolean = false,
        shouldSort: Boolean = false
    ): List<Record> {
        // Missing bounds default to the epoch and the current moment, so null and null read
        // everything up to now.
        val start = startMillis?.let { Instant.ofEpochMilli(it) } ?: Instant.EPOCH
        val end = endMillis?.let { Instant.ofEpochMilli(it) } ?: Instant.now()
        val connectService = HealthConnectClient.getOrCreate(context)

        val timeRangeFilter = if (isAggregate) {
            TimeRangeFilter.between(start, end)
        } else {
            // Non-aggregate reads bound only the end in the request; the start bound is applied in
            // memory below.
            TimeRangeFilter.before(end)
        }

        val allResults = targetTypes.fold(emptyList<Record>()) { acc, reflectClass ->
            val recordsForType = try {
                val request = ReadRecordsRequest(reflectClass, timeRangeFilter)
                connectService.readRecords(request).records
            } catch (e: Exception) {
                emptyList()
            }

            acc + recordsForType.filter { if (it.isManuallyEntered()) includeManual else includeAutomatic }
        }

        val filteredResults = if (!isAggregate) {
            allResults.filter { record ->
                val recordTime = record.getRecordTime()
                // Records with a null time are dropped. Both ends are inclusive, so a record
                // exactly at start is kept.
                recordTime?.let {
                    (it.isBefore(end) || it == end) && (it.isAfter(start) || it == start)
                } ?: false
            }
        } else {
            allResults
        }

        // When shouldSort is set, records come newest first; otherwise the list is still sorted,
        // oldest first.
        val sortedResults = if (shouldSort) {
            filteredResults.sortedWith(TimeDescendingComparator())
        } else {
            filteredResults.sortedWith(TimeAscendingComparator())
        }

        val finalResults = if (limit != null) {
            // take keeps the first limit entries after sorting, so descending order with limit 5
            // gives the five newest records.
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
    ): AggregationResult {
        val connectService = HealthConnectClient.getOrCreate(context)

        val timeRangeFilter = TimeRangeFilter.between(
            Instant.ofEpochMilli(startMillis),
            Instant.ofEpochMilli(endMillis)
        )

        val request = AggregateRequest(targetTypes, timeRangeFilter)

        val result = connectService.aggregate(request)

        return result
    }

    private class TimeAscendingComparator : Comparator<Record> {
        override fun compare(o1: Record, o2: Record): Int {
            val t1 = o1.getRecordTime()
            val t2 = o2.getRecordTime()
            // compareValues treats null as smaller than any time, so records without a time sort
            // first.
            return compareValues(t1, t2)
        }
    }

    private class TimeDescendingComparator : Comparator<Record> {
        override fun compare(o1: Record, o2: Record): Int {
            val t1 = o1.getRecordTime()
            val t2 = o2.getRecordTime()
            return compareValues(t2, t1)
        }
    }

}
